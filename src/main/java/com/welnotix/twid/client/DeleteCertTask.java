/*
 * Deletes the certificates stored under an app id and cert id, after the same checks as the lookup
 * task: the cleaned ids must be non-empty and the app id must equal the client's comNo. The result
 * is OK when at least one certificate was found, and CERT_NOT_FOUND otherwise.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.twid.model.CertificateSummary;

import java.util.List;

final class DeleteCertTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String appId;
    final String certId;

    DeleteCertTask(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler, String appId, String certId) {
        twidCrypto.super(handler);
        this.client = client;
        this.appId = appId;
        this.certId = certId;
    }

    @Override
    public final void execute() {
        TwidBrowserClient.LOG.info("DeleteCert: {}, {}", appId, certId);
        final String trimmedAppId = TwidBrowserClient.cleanString(appId);
        final String trimmedCertId = TwidBrowserClient.cleanString(certId);
        // Selection state is cleared before any validation. Even a rejected delete leaves no
        // signer selected, so the signing tasks answer SIGNER_NOT_SELECTED until a new selection
        // is made.
        client.signerDomain = null;
        client.twidCrypto.selectedCert = null;
        if (TextUtils.isEmpty(trimmedAppId) || TextUtils.isEmpty(trimmedCertId)) {
            deliver(ErrorCode2.INVALID_PARAM);
            return;
        }

        if (!client.webInfo.comNo.equals(trimmedAppId)) {
            deliver(ErrorCode2.UNAUTHORIZED_WEBCOM);
            return;
        }

        List<CertificateSummary> certificateSummaries = client.certManager.findCertificates(trimmedAppId, trimmedCertId);
        if (certificateSummaries.size() <= 0) {
            // remove leftovers even when no certificate is stored
            client.certManager.deleteCertificate(trimmedAppId, trimmedCertId);
            deliver(ErrorCode2.CERT_NOT_FOUND);
            return;
        }

        client.certManager.deleteCertificate(trimmedAppId, trimmedCertId);
        deliverOk();
    }
}
