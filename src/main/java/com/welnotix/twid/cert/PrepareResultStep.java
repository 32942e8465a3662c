/*
 * Second importCert step. It imports the certificate into the temp key's key set and builds the
 * CertificateSummary that later steps complete and store. It needs state.key from LoadKeyStep and
 * touches only the state, which is why its work method is static.
 */
package com.welnotix.twid.cert;

import com.welnotix.common.crypto.CryptoException;
import com.welnotix.common.task.StepResult;
import com.welnotix.common.task.TaskStep;
import com.welnotix.common.codec.CodecUtil;
import com.welnotix.twid.model.CertificateSummary;
import com.welnotix.twid.state.CertState;
import com.welnotix.twid.state.CertType;
import com.welnotix.twid.state.KeyMode;
import com.welnotix.twid.keystore.CertParser;

final class PrepareResultStep implements TaskStep {
    private final CertTaskRunner outer;

    PrepareResultStep(final CertTaskRunner outer) {
        super();
        this.outer = outer;
    }

    private static StepResult prepareResult(CertTaskRunner.ImportCertState state) {
        state.step = CertStatus.IMPORT_CERT;
        // A new summary replaces any earlier one; ParseCertStep and StoreCertStep both read this
        // object.
        state.cert = new CertificateSummary();

        try {
            // publicKey receives the decoded DER bytes of the whole certificate.
            byte[] publicKey = CodecUtil.decodeBase64(state.certB64);
            // Imports the certificate into the loaded key set. ParseCertStep checks the result kept in key.
            String keySet = CertParser.importCertificate(state.key.key, state.certB64, state.key.pwdKey);
            state.cert.publicKey = publicKey;
            state.cert.key = keySet;
        } catch (CryptoException ex) {
            CertTaskRunner.log.error("PrepareResultStep importCert error: ", ex);
            return StepResult.ERROR;
        }

        // Copies temp-key values into the summary under the field names shown. ParseCertStep
        // relies on pwdKey holding the key set's pin.
        state.cert.userId = state.desc;
        state.cert.appWebSn = state.key.tempKeySn;
        state.cert.errLimit = state.key.errLimit;
        state.cert.eraseKey = state.key.eraseKeyFlag;
        state.cert.deviceBinding = state.key.deviceBinding;
        state.cert.fingerprint = state.key.certName;
        // pwdCached holds the KeyMode code chosen in GenKeyStep, defaulting to NO, and it is
        // turned back into a KeyMode here.
        state.cert.setKeyMode(KeyMode.fromCode(state.key.pwdCached));
        state.cert.pwdSet = state.key.pwdSet;
        state.cert.pwd = state.key.pwd;
        state.cert.pwdKey = state.key.pwdKey;
        // An imported certificate starts ACTIVE, typed OTHER, not renewed, and bound to the
        // request's comNo.
        state.cert.state = CertState.ACTIVE.code;
        CertType certType = CertType.OTHER;
        state.cert.certType = (certType == null ? CertType.TWID : certType).code;
        state.cert.comNo = state.comNo;
        state.cert.renewed = false;

        CertTaskRunner.log.debug("ImportCertStep: ok");
        return StepResult.SUCCESS;
    }

    @Override
    public final StepResult execute(Object state) {
        return prepareResult((CertTaskRunner.ImportCertState) state);
    }
}
