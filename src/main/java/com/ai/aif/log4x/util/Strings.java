/*
 * Null-safe string helpers: blank and numeric checks, quoting, replacing, bounded substrings,
 * splitting, joining, and reading a system property or environment variable.
 */
package com.ai.aif.log4x.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * String helpers, null-safe.
 */
public final class Strings {

    /**
     * Falls back to "\n" when the property is not set.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    private Strings() {
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isBlank(CharSequence cs) {
        // Both null and "" count as blank, and so does any all-whitespace text such as " \t".
        if (isEmpty(cs)) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * @return true if the text is not empty and holds only digits.
     */
    public static boolean isNumeric(CharSequence cs) {
        if (isEmpty(cs)) {
            return false;
        }
        for (int i = 0; i < cs.length(); i++) {
            // There is no sign or decimal point, so "-1" and "1.0" give false; Character.isDigit
            // also accepts non-ASCII Unicode digits.
            if (!Character.isDigit(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    public static boolean endsWith(String str, String suffix) {
        return str != null && suffix != null && str.endsWith(suffix);
    }

    public static String quote(String str) {
        // Nothing inside is escaped, and null gives 'null'; the same holds for dquote.
        return "'" + str + "'";
    }

    public static String dquote(String str) {
        return "\"" + str + "\"";
    }

    /**
     * Replaces every occurrence of searchString in text.
     */
    public static String replace(String text, String searchString, String replacement) {
        // An empty search string leaves the text unchanged, whereas String.replace would insert
        // the replacement between every character.
        if (isEmpty(text) || isEmpty(searchString) || replacement == null) {
            return text;
        }
        return text.replace(searchString, replacement);
    }

    /**
     * @return the part of str from start to end, both bounded by the length of str.
     */
    public static String substring(String str, int start, int end) {
        if (str == null) {
            return null;
        }
        // Bounds are clamped instead of throwing: ("abc", -2, 10) gives "abc", and a start at or
        // past the end, as in ("abc", 2, 1), gives "".
        int from = Math.max(start, 0);
        int to = Math.min(end, str.length());
        return from >= to ? "" : str.substring(from, to);
    }

    public static String substringBefore(String str, String separator) {
        if (isEmpty(str) || separator == null) {
            return str;
        }
        int pos = str.indexOf(separator);
        // Cuts at the first match: "123@host" gives "123". An empty separator matches at 0 and
        // gives "".
        return pos == -1 ? str : str.substring(0, pos);
    }

    /**
     * Splits str at each of the separator characters, keeping the empty tokens between adjacent separators.
     */
    public static String[] splitPreserveAllTokens(String str, String separatorChars) {
        if (str == null) {
            return null;
        }
        // An empty string gives no tokens, not a single empty one.
        if (str.isEmpty()) {
            return new String[0];
        }
        List<String> tokens = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            // Each separator character closes a token, so "a,,b" with "," gives "a", "" and "b",
            // and ",a" gives "" and "a".
            if (separatorChars.indexOf(str.charAt(i)) >= 0) {
                tokens.add(str.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last separator is always added, so "a," gives "a" and "".
        tokens.add(str.substring(start));
        return tokens.toArray(new String[0]);
    }

    public static String join(Iterator<?> iterator, char separator) {
        if (iterator == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            // A null element adds nothing but keeps its separators: a, null, b joined with ','
            // gives "a,,b".
            if (obj != null) {
                buf.append(obj);
            }
            if (iterator.hasNext()) {
                buf.append(separator);
            }
        }
        return buf.toString();
    }

    /**
     * @return the system property of that name, else the environment variable, else null.
     */
    public static String getPropertyOrEnv(String name) {
        String value = System.getProperty(name);
        // A system property, even an empty one, takes precedence over the environment variable.
        return value != null ? value : System.getenv(name);
    }
}
