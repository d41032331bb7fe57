package cn.m4399.recharge.utils.common;

import java.util.regex.Pattern;

/**
 * Text and number helpers shared by the SDK.
 */
public class NumberUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Whole-string match.
     */
    public static boolean matches(String regex, String s) {
        return s != null && Pattern.matches(regex, s);
    }

    public static String removeMatches(String regex, String s) {
        // s must not be null.
        return s.replaceAll(regex, "");
    }

    /**
     * CJK characters count 2, every other character 1.
     */
    public static int measureLength(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            // Counted per char: "ab中" gives 4. A character beyond the BMP is two surrogate chars
            // counted 1 each, so it also totals 2.
            length += Character.UnicodeScript.of(s.charAt(i)) == Character.UnicodeScript.HAN ? 2 : 1;
        }
        return length;
    }

    public static int parseInt(String s, int def) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42; null, "", "1.5" or an
            // out-of-range value gives def.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static double toDouble(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * The text after open up to close, or to the end when close doesn't follow; null when open
     * is absent.
     */
    public static String substringBetween(String s, String open, String close) {
        if (s == null) {
            return null;
        }
        int start = s.indexOf(open);
        if (start < 0) {
            return null;
        }
        start += open.length();
        int end = s.indexOf(close, start);
        // ("a[b]c", "[", "]") gives "b"; ("a[bc", "[", "]") gives "bc".
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    public static boolean contains(String s, String part) {
        // A null on either side gives false.
        return s != null && part != null && s.contains(part);
    }
}
