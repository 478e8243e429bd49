/*
 * Keeps both link taps and long presses working on a TextView through a touch listener that the
 * constructor attaches to the view. A press schedules a long click after 2.5 seconds. A release
 * before that either clicks the ClickableSpan under the finger or performs an ordinary click. A
 * long click that the view consumed suppresses the click on release, and every event is consumed.
 */
package com.weltario.miaomubao.utils;

import android.os.Handler;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 修复moveMethod导致的长按失效
 */

public class LinkMovementMethodReplacement implements View.OnTouchListener {

    private final TextViewProvider textViewProvider;
    /**
     * Holds performLongClick's result, so a release after a consumed long press skips the click;
     * reset on each press and release.
     */
    private final AtomicBoolean longClickPerformed = new AtomicBoolean(false);
    /**
     * Created with the constructing thread's looper, so instances must be made on a thread that
     * has one, normally the main thread.
     */
    private final Handler handler = new Handler();

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Perform the long click and remember whether it was consumed.
            if (textViewProvider != null && textViewProvider.getTextView() != null) {
                longClickPerformed.set(textViewProvider.getTextView().performLongClick());
            }
        }
    };

    /**
     * A provider that yields null gets no listener attached, though the object is still returned.
     */
    private LinkMovementMethodReplacement(TextViewProvider textViewProvider) {
        this.textViewProvider = textViewProvider;
        TextView textView = textViewProvider.getTextView();

        if (textView != null) {
            textView.setOnTouchListener(this);
        }

    }

    public static LinkMovementMethodReplacement forTextView(TextView textView) {
        return forProvider(new TextViewHolder(textView));
    }

    public static LinkMovementMethodReplacement forProvider(TextViewProvider textViewProvider) {
        return new LinkMovementMethodReplacement(textViewProvider);
    }

    /**
     * Clears the consumed flag and drops any pending long click, so a new press starts from a
     * clean state.
     */
    private void cancelLongPress() {
        longClickPerformed.set(false);
        handler.removeCallbacks(longPressRunnable);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            cancelLongPress();

            // Start long press..
            handler.postDelayed(longPressRunnable, 2500L);

        } else {

            TextView widget = (TextView) v;

            CharSequence buffer = widget.getText();
            if (action == MotionEvent.ACTION_UP) {
                if (!longClickPerformed.get()) {

                    // Plain text has no spans to hit, so a release becomes an ordinary click.
                    if (!(buffer instanceof Spanned)) {
                        cancelLongPress();
                        return widget.performClick();
                    }

                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Converts the touch point into layout coordinates: a touch at x 50 with a
                    // total left padding of 10 and no scroll gives layout x 40.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    // Spans covering exactly this offset; the first one wins when several overlap.
                    ClickableSpan[] link = ((Spanned) buffer).getSpans(off, off, ClickableSpan.class);

                    if (link.length != 0) {
                        // A link tap does not also perform the view's own click.
                        link[0].onClick(widget);
                    } else {
                        cancelLongPress();
                        return widget.performClick();
                    }

                }

                // Events other than DOWN, UP and CANCEL, such as MOVE, never cancel the pending
                // long press.
                cancelLongPress();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture only drops the pending long click.
                cancelLongPress();
            }
        }
        // Returning true consumes every event, so the view's own touch handling never sees them.
        return true;
    }

    /**
     * Supplies the text view that receives the touch handling.
     */
    public static interface TextViewProvider {

        /**
         * Gets the text view.
         *
         * @return the {@link TextView}
         */
        public TextView getTextView();
    }

    /**
     * Simple provider holding a single text view.
     */
    public static class TextViewHolder implements TextViewProvider {

        final private TextView textView;


        /**
         * The Constructor.
         *
         * @param textView the text view
         */
        public TextViewHolder(TextView textView) {
            this.textView = textView;

        }

        @Override
        public TextView getTextView() {
            return textView;
        }
    }
}
