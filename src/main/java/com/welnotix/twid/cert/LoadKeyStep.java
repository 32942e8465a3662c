/*
 * First importCert step. It finds the temp key that the certificate belongs to and checks the
 * caller's pin against it.
 */
package com.welnotix.twid.cert;

import com.welnotix.common.crypto.CryptoException;
import com.welnotix.common.task.StepResult;
import com.welnotix.common.task.TaskStep;
import com.welnotix.common.codec.CodecUtil;
import com.welnotix.twid.db.CertException;
import com.welnotix.twid.keystore.CertParser;

final class LoadKeyStep implements TaskStep {
    private final CertTaskRunner outer;

    LoadKeyStep(final CertTaskRunner outer) {
        super();
        this.outer = outer;
    }

    private StepResult loadKey(CertTaskRunner.ImportCertState state) {
        state.step = CertStatus.LOAD_KEY;
        String publicKey;
        try {
            // The public key is extracted first because it is one of the values the stored temp
            // key is looked up by.
            byte[] certBytes = CodecUtil.decodeBase64(state.certB64);
            publicKey = CertParser.extractPublicKey(certBytes);
        } catch (CryptoException ex) {
            CertTaskRunner.log.error("ImportCert.LoadKeyStep invalid cert: ", ex);
            return StepResult.ERROR;
        }

        try {
            // The record found here, with its key set and pwdKey, is the one PrepareResultStep
            // later imports the certificate into.
            state.key = outer.certDao.getTempKey(state.sn, state.comNo, state.desc, publicKey, true);
        } catch (CertException ex) {
            CertTaskRunner.log.error("ImportCert.LoadKeyStep load key error: ", ex);
            return StepResult.ERROR;
        }

        // A wrong pin returns ERROR with no Throwable, so importCert reports LOAD_KEY.
        if (!outer.pinChecker.validateTempKeyPwd(state.key, state.pin)) {
            CertTaskRunner.log.debug("ImportCert.LoadKeyStep pin error");
            return StepResult.ERROR;
        }

        return StepResult.SUCCESS;
    }

    @Override
    public final StepResult execute(Object state) {
        return loadKey((CertTaskRunner.ImportCertState) state);
    }
}
