package com.welnotix.twid.model;

import java.util.Date;

/**
 * What the dialogs show of a certificate.
 */
public interface CertDetail extends CertificateView {
    long getId();

    Date getNotBefore();

    Date getNotAfter();

    String getCommonName();

    String getSubject();

    String getDetails();

    String getExtra();

    boolean isDeleted();

    /**
     * True when the key is also guarded by a local (pattern) authentication.
     */
    boolean requiresLocalAuth();
}
