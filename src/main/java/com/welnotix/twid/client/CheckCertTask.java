/*
 * Answers a certificate lookup for the page's web service. Both ids are cleaned and must be
 * non-empty, and the app id must equal the client's registered comNo. The first stored certificate
 * matching both ids is then returned as certificate fields. When none exists, the result separates
 * a leftover temporary key from a plain miss.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.common.crypto.AesUtil;
import com.welnotix.common.crypto.CryptoException;
import com.welnotix.common.result.ResultCode;
import com.welnotix.common.codec.CodecUtil;
import com.welnotix.twid.model.CertificateSummary;

final class CheckCertTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String appId;
    final String certId;

    CheckCertTask(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler, String appId, String certId) {
        twidCrypto.super(handler);
        this.client = client;
        this.appId = appId;
        this.certId = certId;
    }

    @Override
    public final void execute() {
        TwidBrowserClient.LOG.info("CheckCert: {}, {}", appId, certId);
        String trimmedAppId = TwidBrowserClient.cleanString(appId);
        String trimmedCertId = TwidBrowserClient.cleanString(certId);
        if (TextUtils.isEmpty(trimmedAppId) || TextUtils.isEmpty(trimmedCertId)) {
            deliver(ErrorCode2.INVALID_PARAM);
            return;
        }

        // Only the app id this client was opened for may be queried; any other id gets
        // UNAUTHORIZED_WEBCOM, even when a certificate exists for it.
        if (!client.webInfo.comNo.equals(trimmedAppId)) {
            deliver(ErrorCode2.UNAUTHORIZED_WEBCOM);
            return;
        }

        CertificateSummary certificateSummary = client.certManager.getFirstCert(trimmedAppId, trimmedCertId);
        if (certificateSummary != null) {
            String pubKeyB64 = null;
            try {
                // If decryption fails, the error is only logged, so the check still succeeds with
                // certFinger left null.
                byte[] nonEncryptedPubKey = AesUtil.decrypt(certificateSummary.publicKey);
                pubKeyB64 = CodecUtil.encodeBase64(nonEncryptedPubKey);
            } catch (CryptoException e) {
                TwidBrowserClient.LOG.error("check cert error: ", e);
            }

            // Builder names and sources do not pair by name: certB64 gets the hex of the stored
            // key bytes as kept, certName gets the fingerprint, and certFinger gets the decrypted
            // key in Base64.
            JsonRequestBuilder.CertificateBuilder certBuilder = JsonRequestBuilder
                    .newCertificateBuilder()
                    .setState(certificateSummary.state)
                    .setSn(certificateSummary.serialNumber)
                    .setIssdn(certificateSummary.issuer)
                    .setSubdn(certificateSummary.subject)
                    .setCn(certificateSummary.commonName)
                    .setNotBefore(certificateSummary.notBefore)
                    .setNotAfter(certificateSummary.notAfter)
                    .setCertB64(CodecUtil.encodeHex(certificateSummary.publicKey))
                    .setCertName(certificateSummary.fingerprint)
                    .setCertFinger(pubKeyB64);
            deliver(certBuilder);
        } else {
            // With no certificate, a temporary key stored under this web id and both ids gives
            // EXISTENT_KEY, so the page can tell that case from CERT_NOT_FOUND.
            boolean match = client.certManager.hasTempKey(client.webInfo.id, trimmedAppId, trimmedCertId, null);
            ResultCode resultCode = match ? ErrorCode2.EXISTENT_KEY : ErrorCode2.CERT_NOT_FOUND;
            deliver(resultCode);
        }
    }
}
