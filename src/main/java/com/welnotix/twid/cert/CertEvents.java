/*
 * Groups three CertEvent subclasses: a plain change notice, a password change for one certificate
 * id, and a deletion of temporary keys.
 */
package com.welnotix.twid.cert;

import com.welnotix.twid.cert.event.CertEvent;

/**
 * Events that CertManager and the enrolment steps post.
 */
public final class CertEvents {
    private CertEvents() {
    }

    public static class CertChangedEvent extends CertEvent {
    }

    public static class CertPwdChangedEvent extends CertEvent {
        public final long certId;

        public CertPwdChangedEvent(long certId) {
            this.certId = certId;
        }
    }

    public static class TempKeysDeletedEvent extends CertEvent {
        public final String comNo;
        public final String userId;
        /**
         * Ids of the deleted temporary keys for this com number and user.
         */
        public final long[] tempKeyIds;

        public TempKeysDeletedEvent(String comNo, String userId, long[] tempKeyIds) {
            this.comNo = comNo;
            this.userId = userId;
            this.tempKeyIds = tempKeyIds;
        }
    }
}
