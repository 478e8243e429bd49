/*
 * Every builder appends its pieces in order and spans each piece right after appending it, taking
 * start from the length before that append. The result can be set on a TextView directly.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

/**
 * Turns message and topic text into Spannables for TextViews. Emoji travel in the text as Unicode
 * characters, which the system draws, so the text is kept as it is; replies get the addressee
 * highlighted and topics their sticky/essence tags in front.
 */
public class EmojiTextUtil {

    private static final int NAME_COLOR = 0xFF009B4C;
    private static final int STICKY_COLOR = 0xFF2F7BE9;
    private static final int ESSENCE_COLOR = 0xFFE64340;

    /** The text (null as "") as a Spannable. */
    public static Spannable parseEmoji(Context context, String text) {
        return new SpannableString(text == null ? "" : text);
    }

    /** "回复 name：text", with the name in the highlight colour. */
    public static Spannable toReplyEmojiText(Context context, String toName, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder("回复 ");
        // start is 3, the length of "回复 ", so only the name is coloured, not the prefix.
        int start = builder.length();
        builder.append(toName == null ? "" : toName);
        // EXCLUSIVE_EXCLUSIVE keeps the span from growing over the "：" and the text appended next.
        builder.setSpan(new ForegroundColorSpan(NAME_COLOR), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A null text shows as nothing after the colon, via parseEmoji.
        builder.append("：").append(parseEmoji(context, text));
        return builder;
    }

    /** The topic text with a "置顶" tag in front when sticky and a "精华" tag when essence. */
    public static Spannable buildTopicText(Context context, String text, boolean essence, boolean sticky) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Sticky comes before essence, so a topic with both reads " 置顶 " then " 精华 ", each
        // followed by a plain space, then the text.
        if (sticky) {
            appendTag(builder, "置顶", STICKY_COLOR);
        }
        if (essence) {
            appendTag(builder, "精华", ESSENCE_COLOR);
        }
        builder.append(parseEmoji(context, text));
        return builder;
    }

    private static void appendTag(SpannableStringBuilder builder, String tag, int color) {
        int start = builder.length();
        // The padding spaces sit inside the coloured spans so the label has room around its text;
        // the space appended after the spans separates it from what follows.
        builder.append(' ').append(tag).append(' ');
        builder.setSpan(new BackgroundColorSpan(color), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.WHITE), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(' ');
    }
}
