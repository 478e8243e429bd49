/*
 * Builds styled text by appending to one SpannableStringBuilder and attaching spans to just the
 * appended stretch. The image and clickable helpers reduce to appendSpans, and every append method
 * returns this for chaining. build hands back the live builder, so appending after build also
 * changes the Spannable already returned.
 */
package com.weltario.miaomubao.utils;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * 链式序列构建者 (适用于在文字中嵌入文字，图片或其他需求)
 *
 * <p>
 * usage:
 * <p>
 * RichTextBuilder builder = new RichTextBuilder();
 * Spannable text = builder.append("xxx").appendImage(drawable, width, height).appendClickable("xxx", color, listener).build();
 * </p>
 * </p>
 */
public class RichTextBuilder {

    private final SpannableStringBuilder builder;

    public RichTextBuilder() {
        super();
        builder = new SpannableStringBuilder();
    }

    public RichTextBuilder appendImage(Drawable drawable, int width, int height) {
        return appendImageAligned(drawable, width, height, defaultImageAlignment());
    }

    /**
     * A null drawable is skipped. Bounds are set to the requested size, and a single space is the
     * character the ImageSpan draws over.
     */
    public RichTextBuilder appendImageAligned(Drawable drawable, int width, int height, int alignment) {
        if (drawable == null) {
            return this;
        }

        drawable.setBounds(0, 0, width, height);
        return appendSpans(" ", new ImageSpan(drawable, alignment));
    }

    /**
     * Empty or null text adds nothing, and a call with no spans appends plain text. Otherwise the
     * spans cover exactly the new text: with 2 characters present, appending 3 gives spans from 2
     * to 5. EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of the span, and null
     * span objects are skipped.
     */
    public RichTextBuilder appendSpans(CharSequence text, Object... what) {
        final int len;
        final int where;
        if (TextUtils.isEmpty(text)) {
            return this;
        } else if (what == null || what.length <= 0) {
            builder.append(text);
            return this;
        } else {
            where = builder.length();
            len = text.length() + where;
            builder.append(text);
        }

        //set span
        for (Object obj : what) {
            if (obj != null) {
                builder.setSpan(obj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return this;
    }

    public RichTextBuilder append(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return this;
        }

        builder.append(text);
        return this;
    }

    /**
     * The int color is boxed into a non-null Integer, so this span always sets its own color
     * instead of the default link look.
     */
    public RichTextBuilder appendClickable(CharSequence text, int color, OnTextClickListener listener) {
        return appendSpans(text,
                new TextClickableSpan(text, color, listener)
        );
    }

    public Spannable build() {
        return builder;
    }

    private static int defaultImageAlignment() {
        return ImageSpan.ALIGN_BASELINE;
    }

    public interface OnTextClickListener {

        void onTextClick(View widget, CharSequence text);

    }

    public static class TextClickableSpan extends ClickableSpan {

        private final CharSequence text;
        /**
         * When null, updateDrawState falls back to ClickableSpan's default link styling; otherwise
         * only the text color is set and this span adds no underline.
         */
        private final Integer color;
        private final OnTextClickListener listener;

        public TextClickableSpan(CharSequence text, Integer color, OnTextClickListener listener) {
            this.text = text;
            this.color = color;
            this.listener = listener;
        }

        @Override
        public void onClick(@NonNull View widget) {
            // With a null listener the span still draws as a link but does nothing when tapped.
            if (listener != null) {
                listener.onTextClick(widget, text);
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            if (color != null) {
                ds.setColor(color);
            } else {
                super.updateDrawState(ds);
            }
        }
    }

}
