/*
 * Plain holder filled by CertParser.parseCert.
 */
package com.welnotix.twid.keystore;

import java.util.Date;

/**
 * Fields read from an X.509 certificate.
 */
public final class CertInfo {
    public String serialNumber;
    public String commonName;
    public String issuer;
    public String subject;
    public Date notBefore;
    public Date notAfter;
    public String keyAlgorithm;
}
