package cn.m4399.recharge.utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String format(long epochMillis, String pattern) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; it uses the
        // device locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(epochMillis));
    }
}
