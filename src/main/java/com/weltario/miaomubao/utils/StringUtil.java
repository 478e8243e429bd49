/*
 * Concatenates the string forms of the given items and skips nulls entirely, so a null item adds
 * neither text nor a separator.
 */
package com.weltario.miaomubao.utils;

import java.util.regex.Pattern;

public class StringUtil {
    /**
     * With no separator the items are simply appended, so join("a", null, 1) gives "a1".
     */
    public static String join(Object... objects) {
        return StringUtil.joinWithSeparator(null, objects);
    }

    public static String joinWithSeparator(Object separator, Object... objects) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        if (objects != null) {
            for (Object object : objects) {
                if (object != null) {
                    // A separator stands between items, not after the last one: ("," , "a", "b")
                    // gives "a,b".
                    if (separator != null && !first) {
                        builder.append(separator);
                    }
                    builder.append(object);
                    first = false;
                }
            }
        }
        return builder.toString();
    }

    /**
     * Matches 11 digits: a leading 1, then one of 0, 3, 4, 5, 7, 8 or 9, then nine more digits.
     */
    private static final Pattern phonePattern = Pattern.compile("^1(0|3|4|5|8|9|7)\\d{9}$");
}
