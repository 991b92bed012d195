/*
 * Formats dates as a compact date or a date-time string. Each thread gets its own
 * SimpleDateFormat, because a single shared instance is not thread-safe; each thread builds its
 * formatter on its first get().
 */
package com.sydedex.api.common.util;

import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public final static ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
        @Nullable
        @Override
        protected DateFormat initialValue() {
            return createDateFormat();
        }

        @Nullable
        private DateFormat createDateFormat() {
            // A year of at least three digits, then a two-digit month and day with no separators,
            // in the default locale and time zone.
            return new SimpleDateFormat("yyyMMdd");
        }
    };

    public final static ThreadLocal<DateFormat> dateTimeFormat = new ThreadLocal<DateFormat>() {
        @Nullable
        @Override
        protected DateFormat initialValue() {
            return createDateTimeFormat();
        }

        @Nullable
        private DateFormat createDateTimeFormat() {
            // The same year, month and day separated by dashes, followed by the time on a 24-hour
            // clock.
            return new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        }
    };

    public static String formatDate(Date date) {
        return dateFormat.get().format(date);
    }

    public static String formatDateTime(Date date) {
        return dateTimeFormat.get().format(date);
    }
}
