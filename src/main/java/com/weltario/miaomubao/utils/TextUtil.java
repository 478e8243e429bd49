/*
 * Collects text helpers for display: money and duration formatting, a String.format that tolerates
 * errors, HTML colour markup turned into Spanned text, a masked-phone check, and a clipboard copy
 * flow. The copy flow chains three methods. setCopyOnLongClick attaches a listener that opens
 * showCopyPopup, and the popup's button calls copyToClipboard with the TextView's current text.
 */
package com.weltario.miaomubao.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.weltario.miaomubao.pub.AppConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
    /**
     * 将以分为单位的金额格式化为货币格式
     */
    public static String formatCents(int money) {
        // Divides by 100 as a double before the shared price format is applied; for example, 1234
        // cents becomes 12.34.
        double displayMoney = money / 100d;
        return AppConstants.priceFormat.format(displayMoney);
    }

    /** 格式化时长 */
    public static String formatDuration(long duration) {
        StringBuilder result = new StringBuilder();
        // Treats duration as seconds. Zero or negative input gives an empty string. Hours appear
        // only when nonzero, while minutes and seconds always appear; for example, 3725 gives
        // "1时2分5秒" and 125 gives "2分5秒".
        if (duration > 0L) {
            long hour = duration / 60 / 60;
            if (hour > 0L) {
                result.append(hour).append("时");
            }
            long min = duration / 60 % 60;
            result.append(min).append("分");
            long second = duration % 60;
            result.append(second).append("秒");
        }
        return result.toString();
    }

    public static void copyToClipboard(Activity context, CharSequence text) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is the text itself, or "text" when the text is null or empty.
        cmb.setPrimaryClip(ClipData.newPlainText(TextUtil.isEmpty(text) ? "text" : text, text));
        Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the template unchanged if formatting throws; for example, formatSafe("%d", "a")
     * returns "%d".
     */
    public static String formatSafe(String format, Object... objects) {
        try {
            return String.format(format, objects);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return format;
    }

    public static Spanned highlightRange(Context context, int colorID, CharSequence text, int start, int length) {
        if (text == null)
            return null;

        CharSequence head = "", highlight = "", tail = "";
        int length2 = text.length();
        // A negative start counts back from the end of the text.
        if (start < 0) {
            start += length2;
        }
        // Computes the exclusive end. It is start plus length when length is non-negative,
        // otherwise the text length plus the negative length. For "abcdef" with start -2 and
        // length 1, start becomes 4 and the end is 5, highlighting "e"; a length of -1 also ends
        // at 5.
        length2 = length >= 0 ? start : length2;
        length2 += length;
        // Each slice is taken on its own, so an out-of-range index leaves that slice empty instead
        // of failing the whole call.
        try {
        head = text.subSequence(0, start);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            highlight = text.subSequence(start, length2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            tail = text.subSequence(length2, text.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The joined pieces are parsed as HTML, so any markup characters inside the text are
        // interpreted as well.
        return Html.fromHtml(
                head +
                        "<font color=\"" + ColorUtils.toColorString(context, colorID) + "\">" +
                        highlight +
                        "</font>" +
                        tail);
    }

    public static String colorText(Context context, int colorID, CharSequence text) {
        return "<font color=\"" + ColorUtils.toColorString(context, colorID) + "\">" + text + "</font>";
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Null or empty counts as masked. Otherwise it matches 11 characters: a 1, one of 0, 3, 4, 5,
     * 7, 8 or 9, any digit, four mask characters, then four digits, as in "138****5678".
     */
    public static boolean isMaskedPhone(String phoneNumber) {
        if (TextUtil.isEmpty(phoneNumber)) {
            return true;
        }
        String regex = "^1(0|3|4|5|8|9|7)[0-9][x|\\*]{4}\\d{4}$";
        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }

    /**
     * Collects font-tagged fragments into one HTML string. build and toString return the same
     * text, and toSpanned parses it.
     */
    public static class HtmlBuilder {
        final StringBuilder builder;

        public HtmlBuilder() {
            this.builder = new StringBuilder();
        }

        public HtmlBuilder appendColored(int colorID, String textColored) {
            // The colour value is inserted through %d; if formatting fails, formatSafe appends the
            // raw template.
            builder.append(formatSafe("<font color=\"%d\">%s</font>", colorID, textColored));
            return this;
        }

        public String build() {
            return builder.toString();
        }

        public Spanned toSpanned() {
            return Html.fromHtml(build());
        }

        @Override
        public String toString() {
            return builder.toString();
        }
    }

    /**
     * 设置长按时复制文本功能
     */
    public static void setCopyOnLongClick(final Activity activity, final TextView textView) {
        if (activity == null || textView == null)
            return;

        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCopyPopup(activity, textView);
                // Returning false leaves the long click unconsumed, so the view's own long-press
                // handling can still run.
                return false;
            }
        });
    }

    public static void showCopyPopup(Activity activity, TextView textView) {
        if (activity == null || textView == null)
            return;

        final TextView textView2 = textView;
        final Activity activity2 = activity;

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Converts 15sp to pixels, rounded to the nearest whole number; for example, a
        // scaledDensity of 2.0 gives 30.
        int dp15 = (int) (15 * dm.scaledDensity + 0.5f); // 15sp

        FrameLayout layout = new FrameLayout(activity);
        final TextView copyTextView = new TextView(activity);
        // A size of -1 by -1 makes the popup fill the window, and focusable true lets it take
        // touches.
        final PopupWindow popup = new PopupWindow(layout, -1, -1, true);
        // One listener serves both views. Tapping the button copies and then dismisses; tapping
        // the dimmed area around it only dismisses.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == copyTextView) {
                    copyToClipboard(activity2, textView2.getText());
                }
                popup.dismiss();
            }
        };
        layout.setOnClickListener(listener);
        copyTextView.setOnClickListener(listener);
        copyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        copyTextView.setText("复制");
        copyTextView.setGravity(Gravity.CENTER);
        copyTextView.setPadding(dp15, dp15, dp15, dp15);
        copyTextView.setBackgroundColor(0xffffffff);
        copyTextView.setTextColor(0xff000000);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        layoutParams.setMargins(dp15, dp15, dp15, dp15);
        layout.addView(copyTextView, layoutParams);
        // A semi-transparent black background behind the button dims the screen.
        ColorDrawable cd = new ColorDrawable(0x90000000);
        popup.setBackgroundDrawable(cd);
        // Anchored at the bottom of the decor view; at full-window size it covers the activity.
        popup.showAtLocation(activity2.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
