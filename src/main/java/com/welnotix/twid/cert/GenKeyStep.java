/*
 * First makeCsr step. It builds a TempKeyRecord from the request, derives the key password, and
 * generates a key pair and a Base64 CSR through CertParser.
 */
package com.welnotix.twid.cert;

import com.welnotix.common.crypto.CryptoException;
import com.welnotix.common.task.StepResult;
import com.welnotix.common.task.TaskStep;
import com.welnotix.common.codec.CodecUtil;
import com.welnotix.twid.model.TempKeyRecord;
import com.welnotix.twid.state.KeyMode;
import com.welnotix.twid.keystore.CertParser;
import com.welnotix.twid.keystore.CsrResult;

final class GenKeyStep implements TaskStep {
    private final CertTaskRunner outer;

    GenKeyStep(final CertTaskRunner outer) {
        super();
        this.outer = outer;
    }

    private StepResult genKey(CertTaskRunner.MakeCsrState state) {
        state.step = CertStatus.GEN_KEY;

        state.key = new TempKeyRecord();
        state.key.tempKeySn = state.sn;
        state.key.userBinding = state.comNo;
        state.key.csrCn = state.subject;

        // errLimit takes validDays only when one was given; otherwise the record keeps its
        // default.
        if (state.validDays != null) {
            state.key.errLimit = state.validDays;
        }

        state.key.eraseKeyFlag = state.isRenew;
        state.key.deviceBinding = state.isDeviceBound;

        state.key.certName = state.ou;
        state.key.pwdCached = (state.keyUsage != null ? state.keyUsage : KeyMode.NO).code;

        state.key.pwdSet = state.pin != null;
        state.key.pwd = state.pin;
        // With a pin, pwdKey is a hash of that pin, a device-specific one when isDeviceBound is
        // set. Without a pin, the key provider's fixed device or secret hash is used instead, and
        // pwdSet records which case applied.
        if (state.pin != null) {
            state.key.pwdKey = state.isDeviceBound ? outer.keyProvider.hashDevice(state.pin) : outer.keyProvider.hashSecret(state.pin);
        } else {
            state.key.pwdKey = state.isDeviceBound ? outer.keyProvider.getDeviceHash() : outer.keyProvider.getSecretHash();
        }

        try {
            // When altName is present it replaces subject as the CSR common name, while csrCn
            // still holds subject.
            String cn = state.altName != null ? state.altName : state.subject;
            CsrResult result = CertParser.generateCsr(state.keySize, cn, state.key.pwdKey);
            state.key.keyHash = CertParser.extractCert(CodecUtil.decodeBase64(result.csr));
            state.key.key = result.keySet;
            state.csrB64 = result.csr;
        } catch (CryptoException | IllegalArgumentException ex) {
            CertTaskRunner.log.error("MakeCsr.GenKeyStep error: ", ex);
            return StepResult.ERROR;
        }
        CertTaskRunner.log.debug("MakeCsr.GenKeyStep: ok");
        return StepResult.SUCCESS;
    }

    @Override
    public final StepResult execute(Object state) {
        return genKey((CertTaskRunner.MakeCsrState) state);
    }
}
