package com.welnotix.twid.state;

/**
 * How a key's password is kept: asked each time, cached in memory until the app closes, or remembered in the store.
 */
public enum KeyMode implements CodeHolder {
    NO(0), CACHE(1), REMEMBER(2);

    public final int code;

    KeyMode(int code) {
        this.code = code;
    }

    /**
     * The constant with this code, or null.
     */
    public static KeyMode fromCode(int code) {
        return CodeHolder.find(values(), code);
    }

    @Override
    public final int getCode() {
        return code;
    }
}
