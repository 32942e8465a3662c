/*
 * Final importCert step. It saves the summary together with its temp key and announces the change.
 */
package com.welnotix.twid.cert;

import com.welnotix.common.task.StepResult;
import com.welnotix.common.task.TaskStep;
import com.welnotix.twid.db.CertException;
import com.welnotix.twid.ui.EventBusUtil;

final class StoreCertStep implements TaskStep {
    private final CertTaskRunner outer;

    StoreCertStep(final CertTaskRunner outer) {
        super();
        this.outer = outer;
    }

    private StepResult storeCert(CertTaskRunner.ImportCertState state) {
        state.step = CertStatus.STORE_CERT;
        boolean result;
        try {
            // Both objects go to importCertWithTempKey. A false return is handled like an
            // exception and gives ERROR with status STORE_CERT.
            result = outer.certDao.importCertWithTempKey(state.cert, state.key);
        } catch (CertException ex) {
            CertTaskRunner.log.error("", ex);
            return StepResult.ERROR;
        }
        CertTaskRunner.log.debug("StoreCertStep: {}", result);
        if (!result) {
            return StepResult.ERROR;
        }
        CertTaskRunner.log.debug("StoreCertStep: ok");
        // The event is posted only after importCertWithTempKey has returned true.
        EventBusUtil.post(new CertEvents.CertChangedEvent());
        return StepResult.SUCCESS;
    }

    @Override
    public final StepResult execute(Object state) {
        return storeCert((CertTaskRunner.ImportCertState) state);
    }
}
