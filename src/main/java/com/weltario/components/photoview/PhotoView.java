/*
 * An AppCompatImageView that creates a PhotoViewAttacher for itself and re-fits the image through
 * it whenever a new drawable is set.
 */
package com.weltario.components.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that shows its image fitted and lets the user zoom and pan it (see
 * {@link PhotoViewAttacher}).
 */
public class PhotoView extends AppCompatImageView {

    private PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attacher switches the view to matrix scaling and takes over its touch listener, so a
        // later setOnTouchListener or setScaleType on this view would undo the zooming behaviour.
        attacher = new PhotoViewAttacher(this);
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        attacher.setOnViewTapListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // setImageBitmap and setImageResource come through here too; the attacher is null only
        // while the superclass constructor runs.
        if (attacher != null) {
            attacher.update();
        }
    }
}
