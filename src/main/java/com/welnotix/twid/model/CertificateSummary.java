/*
 * Carries a certificate's summary plus key, password and error-count data as public mutable
 * fields, of which only issuer and serial number are served through the CertificateView getters.
 * Most int fields and id start at -1 to mean not known yet, and the int setters map positive
 * values to true. setKeyMode stores only the numeric code of a KeyMode.
 */
package com.welnotix.twid.model;

import com.welnotix.twid.state.KeyMode;

import java.util.Date;
import java.util.Locale;

public final class CertificateSummary implements CertificateView {
    public long id = -1;
    public String alias;
    public String pwd;
    public String key;

    public String fingerprint;
    public String thumbprint;
    public String issuer;
    public String authorityName;
    public String subject;

    public String serialNumber;

    public Date notBefore;
    public Date notAfter;

    public long keyUsage;
    /**
     * Stays -1 until setKeyMode writes a KeyMode code; keyUsage is a separate long field.
     */
    public int keyUsageCode = -1;
    public String keyIdentifier;
    public String pwdKey;
    public String keyAlgorithm;
    public byte[] publicKey;

    public boolean renewed;
    public boolean pwdSet;
    public boolean eraseKey;
    public boolean deviceBinding;

    /**
     * Like state and errLimit, -1 marks "not known yet" rather than a real code.
     */
    public int certType = -1;
    public int state = -1;
    public int errLimit = -1;
    public int type;

    public String comNo;
    public String userId;

    /**
     * appWebSn, certLevel, authLevel and businessCode also start at -1, whereas type and errTry
     * start at 0.
     */
    public long appWebSn = -1;
    public int certLevel = -1;
    public int authLevel = -1;
    public int businessCode = -1;
    public int errTry;
    public Date errTime;
    public byte[] patternPwd;

    public String commonName;

    @Override
    public final String getIssuer() {
        return issuer;
    }

    @Override
    public final String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Positive means true; 0 or -1 gives false.
     */
    public final void setPwdSet(int i) { pwdSet = i > 0; }

    public final void setEraseKey(int i) {
        this.eraseKey = i > 0;
    }

    public final void setDeviceBinding(int i) {
        this.deviceBinding = i > 0;
    }

    public String toString() {
        // keyUsage is printed twice, under keyUsage and under certKeyUsage, and dates appear as
        // epoch milliseconds or null.
        return String.format(Locale.TAIWAN, "Cert[id=%d, keyUsage=%s, userid=%s, state=%d, cn=%s, sn=%s, ntb=%s, nta=%s, certKeyUsage=%s]",
                id, keyUsage, userId, state, commonName, serialNumber, notBefore == null ? null : notBefore.getTime(), notAfter == null ? null : notAfter.getTime(),
                keyUsage);
    }

    public final void setKeyMode(KeyMode mode) {
        // A null mode stores KeyMode.NO's code, so after this call keyUsageCode never holds the
        // initial -1 again.
        this.keyUsageCode = (mode == null ? KeyMode.NO : mode).code;
    }
}
