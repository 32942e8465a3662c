/*
 * Task that checks an import request against the current web and a matching temporary key, then
 * imports the Base64 certificate through AppCatalog and answers with its details. The
 * certificate's public key ties it to a temporary key held for this web id, com number and token.
 * A device-bound key also needs phone permission, and the user is asked for a password when one is
 * required but none was sent. Each failed check delivers its own ErrorCode2.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.common.codec.CodecUtil;
import com.welnotix.common.crypto.AesUtil;
import com.welnotix.common.crypto.CryptoException;
import com.welnotix.common.concurrent.JobResult;
import com.welnotix.twid.keystore.CertParser;
import com.welnotix.twid.db.CertException;
import com.welnotix.twid.model.CertificateSummary;
import com.welnotix.twid.cert.Result;

final class ImportCertTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String certData;
    final String password;
    final String token;
    final String webCom;
    
    ImportCertTask(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler resultHandler, final String webCom, final String token, final String password, final String certData) {
        twidCrypto.super(resultHandler);
        this.client = client;
        this.webCom = webCom;
        this.token = token;
        this.password = password;
        this.certData = certData;
    }
    
    @Override
    public final void execute() throws InterruptedException {
        // The password is logged only as a mask; the other inputs are logged as received.
        TwidBrowserClient.LOG.info("ImportCert: {}, {}, {}, {}", this.webCom, this.token, "******", this.certData);
        final String cleanWebCom = TwidBrowserClient.cleanString(this.webCom);
        final String cleanToken = TwidBrowserClient.cleanString(this.token);
        final String cleanCertData = TwidBrowserClient.cleanString(this.certData);
        String cleanPassword = TwidBrowserClient.cleanString(this.password);
        // The password may be empty here; whether it is needed is decided after the key is found.
        if (TextUtils.isEmpty(cleanWebCom) || TextUtils.isEmpty(cleanToken) || TextUtils.isEmpty(cleanCertData)) {
            this.deliver(ErrorCode2.INVALID_PARAM);
            return;
        }
        // The com number must equal the current web's, or the import is refused.
        if (!this.client.webInfo.comNo.equals(cleanWebCom)) {
            this.deliver(ErrorCode2.UNAUTHORIZED_WEBCOM);
            return;
        }
        String keyId;
        try {
            // The public key read from the decoded certificate selects which temporary key must
            // exist; a parse failure reported as CryptoException gives INVALID_CERT.
            keyId = CertParser.extractPublicKey(CodecUtil.decodeBase64(cleanCertData));
        }
        catch (CryptoException ex) {
            this.deliver(ErrorCode2.INVALID_CERT);
            return;
        }
        // Without a temporary key for this web id, com number, token and key id, the certificate
        // is refused as UNMATCHED_KEY.
        if (!this.client.certManager.hasTempKey(this.client.webInfo.id, cleanWebCom, cleanToken, keyId)) {
            this.deliver(ErrorCode2.UNMATCHED_KEY);
            return;
        }
        boolean passwordRequired;
        try {
            if (this.client.certManager.isTempKeyDeviceBound(this.client.webInfo.id, cleanWebCom, cleanToken, keyId)) {
                final ErrorCode2 permission = this.client.checkPhonePermission();
                if (permission != ErrorCode2.OK) {
                    this.deliver(permission);
                    return;
                }
            }
            passwordRequired = this.client.certManager.hasTempKeyPwd(this.client.webInfo.id, cleanWebCom, cleanToken, keyId);
            // Only a missing password that the key requires opens the VerifyPasswordJob prompt. An
            // error ends the task with that error, and an empty answer gives ERROR.
            if (TextUtils.isEmpty(cleanPassword) && passwordRequired) {
                final JobResult outcome = this.client.twidCrypto.worker.runAndWait(null, new VerifyPasswordJob(this), 0);
                if (outcome.error != null) {
                    this.deliver(outcome.error);
                    return;
                }
                if (TextUtils.isEmpty((CharSequence) outcome.value)) {
                    this.deliver(ErrorCode2.ERROR);
                    return;
                }
                cleanPassword = (String) outcome.value;
            }
            // Every path reaches this check, including an empty password for a key without one; a
            // false result gives PASSWORD_INVALID.
            if (!this.client.certManager.checkTempKeyPwd(this.client.webInfo.id, cleanWebCom, cleanToken, keyId, cleanPassword)) {
                this.deliver(ErrorCode2.PASSWORD_INVALID);
                return;
            }
        }
        catch (CertException ex) {
            TwidBrowserClient.LOG.warn("ImportCert error", ex);
            this.deliver(ErrorCode2.ERROR);
            return;
        }
        // The token is passed as the certificate description, and the password is the one just
        // checked.
        final Result<?> result = this.client.appCatalog.importCert(this.client.webInfo.id, cleanWebCom, cleanToken, cleanCertData, cleanPassword);
        TwidBrowserClient.LOG.info("import MyWeb cert Complete");
        switch (result.status) {
            case OK: {
                final CertificateSummary certificateSummary = (CertificateSummary) result.value;
                String certFinger = null;
                try {
                    // certFinger is the hex SHA-256 of the summary's publicKey bytes, 64 hex
                    // characters. If digest throws, it stays null and the certificate is still
                    // returned.
                    certFinger = CodecUtil.encodeHex(AesUtil.digest(certificateSummary.publicKey));
                }
                catch (CryptoException ex) {
                    TwidBrowserClient.LOG.error("cert import error: ", ex);
                }
                final JsonRequestBuilder.CertificateBuilder certificate = JsonRequestBuilder.newCertificateBuilder().setState(certificateSummary.state).setSn(certificateSummary.serialNumber).setIssdn(certificateSummary.issuer).setSubdn(certificateSummary.subject).setCn(certificateSummary.commonName).setNotBefore(certificateSummary.notBefore).setNotAfter(certificateSummary.notAfter).setCertB64(CodecUtil.encodeBase64(certificateSummary.publicKey)).setCertName(certificateSummary.fingerprint).setCertFinger(certFinger);
                // When no password was required and notifyCertProcessDone returns true, the task
                // ends here without delivering the certificate.
                if (!passwordRequired && this.client.notifyCertProcessDone()) {
                    return;
                }
                final AutoApplyCertClientWeb autoApply = AutoApplyCertClientWeb.getInstance();
                // A valid auto-apply web makes the client change to that web instead of delivering
                // the certificate.
                if (autoApply.isValid()) {
                    TwidBrowserClient.LOG.debug("autoApplyCertClientWeb is Valid");
                    this.client.changeWeb(autoApply.webId, autoApply.url);
                    return;
                }
                TwidBrowserClient.LOG.debug("autoApplyCertClientWeb is not Valid");
                this.deliver(certificate);
                return;
            }
            case PERMISSION: {
                this.deliver(ErrorCode2.PHONE_PERMISSION_NOT_GRANTED);
                return;
            }
            case LOAD_KEY: {
                this.deliver(ErrorCode2.LOAD_KEY_ERROR);
                return;
            }
            case IMPORT_CERT: {
                this.deliver(ErrorCode2.IMPORT_CERT_ERROR);
                return;
            }
            case PARSE_CERT: {
                this.deliver(ErrorCode2.INVALID_CERT);
                return;
            }
            case STORE_CERT: {
                this.deliver(ErrorCode2.STORE_CERT_ERROR);
                return;
            }
            // GEN_KEY and STORE_KEY fall through to ERROR.
            default: {
                this.deliver(ErrorCode2.ERROR);
                return;
            }
        }
    }
}
