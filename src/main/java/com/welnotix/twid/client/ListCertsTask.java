/*
 * Task that checks the com number and token are present and match the current web, then fetches
 * the certificates CertManager holds for them. Each certificate becomes one map of fields in a
 * CertListBuilder, in the order CertManager returned them, and the whole list is delivered. An
 * empty result gives CERT_NOT_FOUND.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.common.codec.CodecUtil;
import com.welnotix.common.crypto.AesUtil;
import com.welnotix.common.crypto.CryptoException;
import com.welnotix.twid.model.CertificateSummary;

import java.util.List;
import java.util.Map;

final class ListCertsTask extends TwidCrypto.BaseTask<List<Map<String, String>>> {
    final TwidBrowserClient client;
    final String token;
    final String webCom;
    
    ListCertsTask(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler callback, final String webCom, final String token) {
        twidCrypto.super(callback);
        this.client = client;
        this.webCom = webCom;
        this.token = token;
    }
    
    @Override
    public final void execute() {
        TwidBrowserClient.LOG.info("ListCerts: {}, {}", this.webCom, this.token);
        final String cleanWebCom = TwidBrowserClient.cleanString(this.webCom);
        final String cleanToken = TwidBrowserClient.cleanString(this.token);
        // A missing input is reported before the web check, so empty values and wrong values give
        // different codes.
        if (TextUtils.isEmpty(cleanWebCom) || TextUtils.isEmpty(cleanToken)) {
            this.deliver(ErrorCode2.INVALID_PARAM);
            return;
        }
        if (!this.client.webInfo.comNo.equals(cleanWebCom)) {
            this.deliver(ErrorCode2.UNAUTHORIZED_WEBCOM);
            return;
        }
        final List<CertificateSummary> certs = this.client.certManager.getCerts(cleanWebCom, cleanToken);
        if (certs.isEmpty()) {
            this.deliver(ErrorCode2.CERT_NOT_FOUND);
            return;
        }
        final JsonRequestBuilder.CertListBuilder list = new JsonRequestBuilder.CertListBuilder<>();
        for (final CertificateSummary certificateSummary : certs) {
            String certFinger = null;
            try {
                // Hex of the SHA-256 over the publicKey bytes; if digest throws, the entry is
                // still added with a null fingerprint.
                certFinger = CodecUtil.encodeHex(AesUtil.digest(certificateSummary.publicKey));
            }
            catch (CryptoException ex) {
                TwidBrowserClient.LOG.error("check cert error: ", ex);
            }
            // The builder's fields map is what goes into the list. The summary's fingerprint is
            // sent as certName and the digest as certFinger.
            list.certs.add(JsonRequestBuilder.newCertificateBuilder().setState(certificateSummary.state).setSn(certificateSummary.serialNumber).setIssdn(certificateSummary.issuer).setSubdn(certificateSummary.subject).setCn(certificateSummary.commonName).setNotBefore(certificateSummary.notBefore).setNotAfter(certificateSummary.notAfter).setCertB64(CodecUtil.encodeBase64(certificateSummary.publicKey)).setCertName(certificateSummary.fingerprint).setCertFinger(certFinger).fields);
        }
        this.deliver(list);
    }
}
