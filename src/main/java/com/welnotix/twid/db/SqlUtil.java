package com.welnotix.twid.db;

/**
 * Joins values into SQL text, such as a where clause or an "in" list.
 */
public final class SqlUtil {
    private SqlUtil() {
    }

    /**
     * Joins the items' text; a CodeHolder contributes its code.
     */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item instanceof com.welnotix.twid.state.CodeHolder
                    ? String.valueOf(((com.welnotix.twid.state.CodeHolder) item).getCode()) : String.valueOf(item));
        }
        return builder.toString();
    }

    public static String joinLongs(long[] values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(values[i]);
        }
        return builder.toString();
    }
}
