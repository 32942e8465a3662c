/*
 * Third importCert step. It checks that the key set produced by PrepareResultStep matches the
 * certificate, then copies the parsed certificate details into the summary.
 */
package com.welnotix.twid.cert;

import com.welnotix.common.crypto.CryptoException;
import com.welnotix.common.task.StepResult;
import com.welnotix.common.task.TaskStep;
import com.welnotix.common.codec.CodecUtil;
import com.welnotix.twid.keystore.CertInfo;
import com.welnotix.twid.keystore.CertParser;

final class ParseCertStep implements TaskStep {
    private final CertTaskRunner outer;

    ParseCertStep(final CertTaskRunner outer) {
        super();
        this.outer = outer;
    }

    /**
     * The key set that PrepareResultStep stored in key, opened with the pin in pwdKey, must sign a
     * text that verifies against the certificate before anything is parsed.
     */
    private StepResult parseCert(CertTaskRunner.ImportCertState state) {
        state.step = CertStatus.PARSE_CERT;
        CertInfo certInfo;
        try {
            // The signature check runs before any parsing, so a mismatched certificate is rejected
            // before any fields are filled. state.cert must already exist, which holds only after
            // PrepareResultStep has succeeded.
            if (!outer.pinChecker.verifyTestSignature(state.certB64, state.cert.key, state.cert.pwdKey)) {
                CertTaskRunner.log.info("ParseCertStep: cert invalid");
                return StepResult.ERROR;
            }
            // parseCert takes the Base64 text directly, unlike the key-usage lookup below, which
            // decodes to DER first.
            certInfo = CertParser.parseCert(state.certB64);
        } catch (CryptoException ex) {
            CertTaskRunner.log.error("ParseCertStep error: ", ex);
            return StepResult.ERROR;
        }

        // For example, a serial of 0a1f is stored as 0A1F.
        state.cert.serialNumber = certInfo.serialNumber.toUpperCase();
        state.cert.commonName = certInfo.commonName;
        state.cert.issuer = certInfo.issuer;
        state.cert.subject = certInfo.subject;
        state.cert.notAfter = certInfo.notAfter;
        state.cert.notBefore = certInfo.notBefore;
        state.cert.keyAlgorithm = certInfo.keyAlgorithm;

        state.cert.authorityName = CertParser.resolveAuthority(certInfo.issuer, certInfo.subject);

        // Key-usage extraction is best effort: any exception is logged and swallowed, the step
        // still succeeds, and keyUsage keeps the value it already had.
        try {
            byte[] derCert = CodecUtil.decodeBase64(state.certB64);
            Long keyUsage = CertParser.extractKeyUsage(derCert);
            state.cert.keyUsage=keyUsage;
        }catch (Exception e){
            CertTaskRunner.log.error("setCertKeyUsage fail." , e);
            CertTaskRunner.log.error("b64Cert = " + state.certB64);
        }

        CertTaskRunner.log.debug("ParseCertStep: ok");
        return StepResult.SUCCESS;
    }

    @Override
    public final StepResult execute(Object state) {
        return parseCert((CertTaskRunner.ImportCertState) state);
    }
}
