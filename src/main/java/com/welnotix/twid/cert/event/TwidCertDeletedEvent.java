/*
 * Event naming, by its serial text, a deleted certificate.
 */
package com.welnotix.twid.cert.event;

public class TwidCertDeletedEvent extends CertEvent {
    public final String serial;

    public TwidCertDeletedEvent(String serial) {
        this.serial = serial;
    }
}
