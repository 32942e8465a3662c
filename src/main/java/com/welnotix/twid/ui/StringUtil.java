package com.welnotix.twid.ui;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * The text with its first letter in upper case; null and "" come back as "".
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
