/*
 * A PopupWindow configured through its Builder that dims the host activity's window while shown.
 * showAtLocation lowers the window alpha to the built level after showing. The dismiss listener
 * set in the constructor puts the alpha back to 1.
 */
package com.weltario.components.popuwindows;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * PopupWindow made by a {@link Builder}: a content view, its size, whether a tap outside closes
 * it, and how far the screen behind it is dimmed while it shows.
 */
public class CommonPopupWindow extends PopupWindow {

    private final Context context;
    private float backgroundLevel = 1f;

    private CommonPopupWindow(Context context, View view, int width, int height) {
        // The final true makes the popup focusable.
        super(view, width, height, true);
        this.context = context;
        // Registered here so every dismiss restores the alpha; a later setOnDismissListener call
        // replaces this listener, and the window would then stay dimmed.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        setWindowAlpha(backgroundLevel);
    }

    private void setWindowAlpha(float alpha) {
        // With a non-Activity context there is no window to change, so both dimming and restoring
        // do nothing.
        if (context instanceof Activity) {
            WindowManager.LayoutParams attributes = ((Activity) context).getWindow().getAttributes();
            attributes.alpha = alpha;
            ((Activity) context).getWindow().setAttributes(attributes);
        }
    }

    public static class Builder {
        private final Context context;
        private View view;
        /**
         * Defaults: wrap content in both directions, no dimming, and closing on an outside tap.
         */
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private float backgroundLevel = 1f;
        private boolean outsideTouchable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidthAndHeight(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** Alpha of the screen behind the popup while it shows (1 = not dimmed). */
        public Builder setBackgroundLevel(float level) {
            this.backgroundLevel = level;
            return this;
        }

        public Builder setOutsideTouchable(boolean touchable) {
            this.outsideTouchable = touchable;
            return this;
        }

        public CommonPopupWindow create() {
            CommonPopupWindow window = new CommonPopupWindow(context, view, width, height);
            // The level is copied into the window, so later builder changes don't affect windows
            // already created.
            window.backgroundLevel = backgroundLevel;
            // A background drawable is set together with outside touchability; a fully transparent
            // one leaves the content view's own look.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setOutsideTouchable(outsideTouchable);
            return window;
        }
    }
}
