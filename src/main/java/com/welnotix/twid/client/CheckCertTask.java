package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.core.crypto.AesUtil;
import com.welnotix.core.crypto.CryptoException;
import com.welnotix.core.task.ResultCode;
import com.welnotix.core.util.CodecUtil;
import com.welnotix.twid.model.CertificateSummary;

/**
 * Reports the stored certificate for the current app, or whether only a key pair exists for it.
 */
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
        TwidBrowserClient.logger.info("CheckCert: {}, {}", appId, certId);
        String trimmedAppId = TwidBrowserClient.cleanString(appId);
        String trimmedCertId = TwidBrowserClient.cleanString(certId);
        if (TextUtils.isEmpty(trimmedAppId) || TextUtils.isEmpty(trimmedCertId)) {
            deliver(ErrorCode2.INVALID_PARAM);
            return;
        }

        // Only the app id bound to the current web info may be queried.
        if (!client.webInfo.appId.equals(trimmedAppId)) {
            deliver(ErrorCode2.UNAUTHORIZED_WEBCOM);
            return;
        }

        CertificateSummary certificateSummary = client.certRepository.findCertificate(trimmedAppId, trimmedCertId);
        if (certificateSummary != null) {
            // Stays null when decryption fails, and the certificate is still delivered with that
            // field empty.
            String pubKeyB64 = null;
            try {
                // The stored public key is encrypted; the Base64 field carries the decrypted
                // bytes.
                byte[] nonEncryptedPubKey = AesUtil.decrypt(certificateSummary.publicKey);
                pubKeyB64 = CodecUtil.encodeBase64(nonEncryptedPubKey);
            } catch (CryptoException e) {
                TwidBrowserClient.logger.error("check cert error: ", e);
            }

            JsonRequestBuilder.CertificateBuilder certBuilder = JsonRequestBuilder
                    .newCertificateBuilder()
                    .state(certificateSummary.state)
                    .serialNumber(certificateSummary.serialNumber)
                    .issuer(certificateSummary.issuer)
                    .subject(certificateSummary.subject)
                    .commonName(certificateSummary.commonName)
                    .notBefore(certificateSummary.notBefore)
                    .notAfter(certificateSummary.notAfter)
                    .publicKeyHex(CodecUtil.encodeHex(certificateSummary.publicKey))
                    .fingerprint(certificateSummary.fingerprint)
                    .publicKey(pubKeyB64);
            deliver(certBuilder);
        } else {
            // No certificate but an existing key pair yields EXISTENT_KEY instead of
            // CERT_NOT_FOUND.
            boolean match = client.certRepository.hasKeyPair(client.webInfo.id, trimmedAppId, trimmedCertId, null);
            ResultCode resultCode = match ? ErrorCode2.EXISTENT_KEY : ErrorCode2.CERT_NOT_FOUND;
            deliver(resultCode);
        }
    }
}
