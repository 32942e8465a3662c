package com.welnotix.twid.ui;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatter {
    private DateFormatter() {
    }

    /**
     * yyyyMMddHHmmss in UTC; null gives null.
     */
    public static String format(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * A signature without the leading zero bytes that pad it to the key length.
     */
    public static byte[] stripPadding(byte[] signature) {
        int start = 0;
        while (start < signature.length - 1 && signature[start] == 0) {
            start++;
        }
        return Arrays.copyOfRange(signature, start, signature.length);
    }
}
