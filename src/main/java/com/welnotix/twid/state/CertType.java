package com.welnotix.twid.state;

/**
 * Where a certificate comes from: the TWID service, or another web's CA.
 */
public enum CertType implements CodeHolder {
    TWID(0), OTHER(1);

    public final int code;

    CertType(int code) {
        this.code = code;
    }

    /**
     * The constant with this code, or null.
     */
    public static CertType fromValue(int code) {
        return CodeHolder.find(values(), code);
    }

    @Override
    public final int getCode() {
        return code;
    }
}
