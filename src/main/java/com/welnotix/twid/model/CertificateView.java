/*
 * Issuer and serial number, which CertDetail extends with dates and names.
 */
package com.welnotix.twid.model;

public interface CertificateView {
    String getIssuer();

    String getSerialNumber();
}
