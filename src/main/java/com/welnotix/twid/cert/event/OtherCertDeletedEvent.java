/*
 * Event about deleted certificates, identified by an app id and a subject prefix.
 */
package com.welnotix.twid.cert.event;

public class OtherCertDeletedEvent extends CertEvent {
    public final String appId;
    public final String subjectPrefix;

    public OtherCertDeletedEvent(String appId, String subjectPrefix) {
        this.appId = appId;
        this.subjectPrefix = subjectPrefix;
    }
}
