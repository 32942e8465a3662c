/*
 * Second makeCsr step. It saves the temp key that GenKeyStep built, where LoadKeyStep can later
 * look it up during importCert.
 */
package com.welnotix.twid.cert;

import com.welnotix.common.task.StepResult;
import com.welnotix.common.task.TaskStep;
import com.welnotix.twid.db.CertException;

final class StoreKeyStep implements TaskStep {
    private final CertTaskRunner outer;

    StoreKeyStep(final CertTaskRunner outer) {
        super();
        this.outer = outer;
    }

    private StepResult storeKey(CertTaskRunner.MakeCsrState state) {
        state.step = CertStatus.STORE_KEY;
        // It refuses to store anything unless GenKeyStep produced both the key record and the CSR,
        // returning ERROR with status STORE_KEY.
        if (state.key == null || state.csrB64 == null) {
            return StepResult.ERROR;
        }
        try {
            outer.certDao.insertTempKey(state.key);
        } catch (CertException ex) {
            CertTaskRunner.log.error("MakeCsr.StoreKeyStep error: ", ex);
            return StepResult.ERROR;
        }
        CertTaskRunner.log.debug("MakeCsr.StoreKeyStep: ok");
        return StepResult.SUCCESS;
    }

    @Override
    public final StepResult execute(Object state) {
        return storeKey((CertTaskRunner.MakeCsrState) state);
    }
}
