package com.ixtalor.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateHelper {

    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Unix seconds, as the server sends them.
     */
    public static String formatDate(int seconds, String pattern) {
        // 1000L makes the product a long; 1,700,000,000 × 1000 would overflow an int.
        return formatDate(seconds * 1000L, pattern);
    }

    /**
     * The day in a picked date such as "2024-01-05" (any separators, year first); null when the
     * text holds none.
     */
    public static Date findDateByTimestamp(String text) {
        Matcher matcher = Pattern.compile("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})").matcher(text);
        if (!matcher.find()) return null;
        Calendar calendar = Calendar.getInstance();
        // Zeroes the time fields, so the result is local midnight.
        calendar.clear();
        // Calendar months count from 0. The lenient calendar rolls over out-of-range days:
        // 2024-02-30 gives 1 March.
        calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1, Integer.parseInt(matcher.group(3)));
        return calendar.getTime();
    }
}
