package com.welnotix.twid.state;

/**
 * A web record's state.
 */
public enum Policy implements CodeHolder {
    ENABLED(1), DISABLED(2);

    public final int code;

    Policy(int code) {
        this.code = code;
    }

    /**
     * The constant with this code, or null.
     */
    public static Policy fromCode(int code) {
        for (Policy value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    @Override
    public final int getCode() {
        return code;
    }
}
