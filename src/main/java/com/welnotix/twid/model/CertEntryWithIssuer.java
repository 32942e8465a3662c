package com.welnotix.twid.model;

/**
 * A TWID certificate, shown with its issuer and RA labels.
 */
public class CertEntryWithIssuer extends CertBase {
    public String certIssuer;
    public String certRa;
}
