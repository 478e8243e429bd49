/*
 * An InputFilter that removes every character above U+00FF from typed or pasted text and keeps
 * those in the range U+0000 to U+00FF.
 */
package com.weltario.miaomubao.widget.text;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputFilterNotChinese implements InputFilter {
    private final static Pattern PATTERN = Pattern.compile("[^\\x00-\\xff]");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        Matcher matcher = PATTERN.matcher(source.subSequence(start, end));
        // Returning null accepts the input unchanged; otherwise the stripped text replaces it, so
        // "a中b" becomes "ab".
        return matcher.find() ? matcher.replaceAll("") : null;
    }

    public static void assist(EditText editText) {
        if (editText != null) {
            // setFilters replaces any filters already set on the field.
            editText.setFilters(new InputFilter[]{new InputFilterNotChinese()});
        }
    }
}
