/*
 * Holds one certificate's stored fields as public mutable fields and exposes a read-only subset
 * through final getters for the CertificateView and CertDetail interfaces. Loaders fill the fields
 * directly, while the int-taking setters turn numeric flags into booleans. Equality and hashing
 * depend only on id and the exact runtime class, so two objects loaded separately for the same row
 * compare equal.
 */
package com.welnotix.twid.model;

import java.util.Date;
import java.util.Locale;

public abstract class CertificateBase implements CertificateView, CertDetail {
    public long id;
    public String userId;
    public int state;
    public boolean expiring;
    /**
     * deleted and flagged can be written only through setDeleted and setFlagged, which take ints
     * rather than booleans.
     */
    private boolean deleted;
    private boolean flagged;

    public int keyUsageCode;

    public String extra;

    public String commonName;
    public String issuer;
    public Date notBefore;
    public Date notAfter;
    public String subject;
    public String serialNumber;
    public String authorityKeyId;
    public String keyIdentifier;
    public String policyOid;
    public long keyUsage;
    public String details;
    public String thumbprint;
    public String fingerprint;

    @Override
    public final long getId() {
        return id;
    }

    @Override
    public final Date getNotBefore() {
        return notBefore;
    }

    @Override
    public final Date getNotAfter() {
        return notAfter;
    }

    @Override
    public final String getCommonName() {
        return commonName;
    }

    @Override
    public final String getIssuer() {
        return issuer;
    }

    @Override
    public final String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public final String getDetails() {
        return details;
    }

    @Override
    public final boolean isDeleted() {
        return deleted;
    }

    @Override
    public final String getExtra() {
        return extra;
    }

    /**
     * Any positive int counts as true; zero and negatives such as -1 give false, so setExpiring(2)
     * and setExpiring(1) both set true.
     */
    public final void setExpiring(int i) { expiring = i > 0; }

    public final void setFlagged(int i) {
        this.flagged = i > 0;
    }

    public final void setDeleted(int i) {
        this.deleted = i > 0;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() rather than instanceof keeps two different subclasses that share an id from
        // being equal.
        if (o == null || getClass() != o.getClass()) return false;

        CertificateBase that = (CertificateBase) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of id into the low ones, so objects equal by id hash alike; id 5
        // gives 5, and id 1L<<32 gives 1.
        return (int) (id ^ (id >>> 32));
    }

    public String toString() {
        // Dates print as epoch milliseconds, or null when unset, and the fixed locale keeps the
        // output independent of device settings.
        return String.format(Locale.TAIWAN, "Cert[id=%d, keyUsage=%s, userid=%s, state=%d, cn=%s, ntb=%s, nta=%s, issuer=%s, subject=%s]",
                id, keyUsage, userId, state, commonName, notBefore == null ? null : notBefore.getTime(), notAfter == null ? null : notAfter.getTime(),
                issuer, subject);
    }
}
