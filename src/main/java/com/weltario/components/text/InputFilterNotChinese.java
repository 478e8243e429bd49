/*
 * Strips every character outside U+0000 to U+00FF from inserted text; for example, "é" stays and
 * "€" is removed. Returning null tells the EditText to accept the input unchanged.
 */
package com.weltario.components.text;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputFilterNotChinese implements InputFilter {
    private static final Pattern NoneChinesePattern = Pattern.compile("[^\\x00-\\xff]");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Matcher matcher = NoneChinesePattern.matcher(source.subSequence(start, end));
        if (!matcher.find()) {
            return null;
        }
        return matcher.replaceAll("");
    }
}
