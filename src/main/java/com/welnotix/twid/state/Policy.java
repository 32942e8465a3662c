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
        return CodeHolder.find(values(), code);
    }

    @Override
    public final int getCode() {
        return code;
    }
}
