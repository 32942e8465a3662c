package com.welnotix.twid.state;

/**
 * A constant stored by its numeric code.
 */
public interface CodeHolder {
    int getCode();

    /**
     * The value with this code, or null.
     */
    static <T extends CodeHolder> T find(T[] values, int code) {
        for (T value : values) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return null;
    }
}
