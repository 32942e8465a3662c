package com.welnotix.twid.state;

/**
 * The kind of certificate a web enrols.
 */
public enum CertKind implements CodeHolder {
    PERSONAL(1), CORPORATE(2);

    public final int code;

    CertKind(int code) {
        this.code = code;
    }

    /**
     * The constant with this code, or null.
     */
    public static CertKind fromCode(int code) {
        return CodeHolder.find(values(), code);
    }

    @Override
    public final int getCode() {
        return code;
    }
}
