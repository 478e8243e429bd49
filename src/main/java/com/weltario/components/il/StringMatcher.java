package com.weltario.components.il;

/**
 * Matching for a list's section index: does a value belong under a section letter or digit?
 */
public class StringMatcher {

    /** True when value starts with keyword, ignoring case ("apple" is under "A"). */
    public static boolean match(String value, String keyword) {
        if (value == null || keyword == null || keyword.length() > value.length()) {
            return false;
        }
        return value.regionMatches(true, 0, keyword, 0, keyword.length());
    }
}
