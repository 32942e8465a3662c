/*
 * Numbers the certificate lifecycle states 0 to 11 and maps a stored code back to its state by
 * array index.
 */
package com.welnotix.twid.state;

public enum CertState implements CodeHolder {
    NOCERT(0), PWDOK(1), APPLIED(2), ACTIVE(3), EXPIRING(4), RENEWED(5), REVOKED(6),
    EXPIRED(7), DELETED(8), LOCKED(9), ERASED(10), IRREVERSIBLE(11);

    /**
     * fromCode relies on the constant at index i having code i; for example fromCode(3) returns
     * ACTIVE, so a new state must keep array order and codes aligned.
     */
    private static CertState[] STATES = new CertState[]{
            NOCERT, PWDOK, APPLIED, ACTIVE, EXPIRING, RENEWED, REVOKED, EXPIRED, DELETED, LOCKED, ERASED, IRREVERSIBLE
    };

    public int code;

    CertState(int code) {
        this.code = code;
    }

    public static CertState fromCode(int code) {
        // Any code outside 0..11 gives null rather than throwing.
        return code < 0 || code >= STATES.length ? null : STATES[code];
    }

    @Override
    public final int getCode() {
        return this.code;
    }
}
