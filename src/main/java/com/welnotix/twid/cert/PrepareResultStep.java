package com.welnotix.twid.cert;

import com.welnotix.common.crypto.CryptoException;
import com.welnotix.common.task.StepResult;
import com.welnotix.common.task.TaskStep;
import com.welnotix.common.util.CodecUtil;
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

    /**
     * Requires state.key from LoadKeyStep. It creates state.cert, which ParseCertStep and
     * StoreCertStep then fill and save.
     */
    private static StepResult prepareResult(CertTaskRunner.ImportCertState state) {
        state.step = CertStatus.IMPORT_CERT;
        state.cert = new CertificateSummary();

        try {
            // publicKey receives the full decoded certificate bytes.
            byte[] publicKey = CodecUtil.decodeBase64(state.certB64);
            // Signs with the loaded key. ParseCertStep verifies the result kept in description.
            String description = CertParser.signCert(state.key.keyAlias, state.certB64, state.key.keyId);
            state.cert.publicKey = publicKey;
            state.cert.description = description;
        } catch (CryptoException ex) {
            CertTaskRunner.log.error("PrepareResultStep importCert error: ", ex);
            return StepResult.ERROR;
        }

        // Copies temp-key values into the summary under the field names shown. ParseCertStep
        // relies on policyOid holding the key id.
        state.cert.getIssuer = state.desc;
        state.cert.updatedAt = state.key.sn;
        state.cert.errorCode = state.key.validDays;
        state.cert.setFlagged(state.key.isFlagged());
        state.cert.setDeleted(state.key.isDeleted());
        state.cert.fingerprint = state.key.ou;
        state.cert.setKeyUsage(KeyMode.fromCode(state.key.keyMode));
        state.cert.setExpiring(state.key.isExpiring());
        state.cert.label = state.key.pin;
        state.cert.policyOid = state.key.keyId;
        // An imported cert always starts ACTIVE and not renewed.
        state.cert.state = CertState.ACTIVE.code;
        CertType certType = CertType.OTHER;
        state.cert.revokeReason = (certType == null ? CertType.TWID : certType).code;
        state.cert.ownerName = state.comNo;
        state.cert.renewed = false;

        CertTaskRunner.log.debug("ImportCertStep: ok");
        return StepResult.SUCCESS;
    }

    @Override
    public final StepResult execute(Object state) {
        return prepareResult((CertTaskRunner.ImportCertState) state);
    }
}
