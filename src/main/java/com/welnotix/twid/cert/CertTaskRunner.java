/*
 * Runs two certificate workflows, CSR creation and certificate import, as chains of steps that
 * share one mutable state object per call. makeCsr chains GenKeyStep and then StoreKeyStep.
 * importCert chains LoadKeyStep, PrepareResultStep, ParseCertStep and StoreCertStep in that order,
 * and each later step reads fields the earlier ones filled. Every step writes its CertStatus into
 * state.step as it begins. The callback turns the outcome into a Result: OK with the value,
 * PERMISSION for a SecurityException, or otherwise the status of the step that last began.
 */
package com.welnotix.twid.cert;

import com.welnotix.common.task.TaskCallback;
import com.welnotix.common.task.TaskExecutor;
import com.welnotix.common.task.chain.TaskChain;
import com.welnotix.twid.db.CertDatabase;
import com.welnotix.twid.model.CertificateSummary;
import com.welnotix.twid.model.TempKeyRecord;
import com.welnotix.twid.state.KeyMode;
import com.welnotix.twid.keystore.KeyProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The step classes in this package read the keyProvider, certDao and pinChecker fields directly
 * through their outer reference.
 */
@Singleton
public class CertTaskRunner implements AppCatalog {

    final static Logger log = LoggerFactory.getLogger(CertTaskRunner.class);

    KeyProvider keyProvider;
    CertDatabase certDao;
    CertManager pinChecker;

    @Inject
    public CertTaskRunner(KeyProvider keyProvider, CertDatabase certDao, CertManager pinChecker) {
        this.keyProvider = keyProvider;
        this.certDao = certDao;
        this.pinChecker = pinChecker;
    }

    /**
     * The Result is created here and returned to the caller, but its status and value are set only
     * by the callback when the chain finishes.
     */
    @Override
    public final Result<String> makeCsr(long sn, int keySize, String comNo, String subject, String pin, KeyMode keyUsage,
                                        boolean isDeviceBound, Integer validDays, boolean isRenew, String altName, String ou
    ) {
        log.debug("execute MakeCsr");
        final Result<String> result = new Result<>();

        log.debug("new MakeCsr Task");
        final TaskChain<MakeCsrState> task = new TaskChain<>();
        task
                .addStep(new GenKeyStep(this))
                .addStep(new StoreKeyStep(this))
                .setExecutor(new TaskExecutor())
                .setCallback(new TaskCallback<MakeCsrState>() {
                    @Override
                    public final void onFinished(final boolean success, final MakeCsrState state, final Throwable error) {
                        if (success) {
                            result.status = CertStatus.OK;
                            result.value = state.csrB64;
                            return;
                        } else if (error != null) {
                            log.error("MakeCsr error: ", error);
                            // A SecurityException maps to PERMISSION whichever step raised it,
                            // replacing that step's status.
                            if (error instanceof SecurityException) {
                                result.status = CertStatus.PERMISSION;
                                return;
                            }
                        }
                        // Reached on any other failure, including one with no Throwable. For
                        // example, a CryptoException in GenKeyStep leaves GEN_KEY, and
                        // StoreKeyStep rejecting a missing CSR leaves STORE_KEY.
                        result.status = state.step;
                    }
                }).runner.run(new MakeCsrState(sn, keySize, comNo, subject, pin, keyUsage, isDeviceBound, validDays, isRenew, altName, ou
                ));
        return result;
    }

    @Override
    public final Result<CertificateSummary> importCert(long sn, String comNo, String desc, String certB64, String pin
    ) {
        log.debug("execute ImportCert");
        final Result<CertificateSummary> result = new Result<>();

        log.debug("new ImportCert Task");
        final TaskChain<ImportCertState> task = new TaskChain<>();
        // The order matters. LoadKeyStep finds the temp key and checks the pin, PrepareResultStep
        // imports the certificate into that key and builds the summary, ParseCertStep verifies it
        // and fills certificate fields, and StoreCertStep saves both.
        task
                .addStep(new LoadKeyStep(this))
                .addStep(new PrepareResultStep(this))
                .addStep(new ParseCertStep(this))
                .addStep(new StoreCertStep(this))
                .setExecutor(new TaskExecutor())
                .setCallback(new TaskCallback<ImportCertState>() {
                    @Override
                    public final void onFinished(final boolean success, final ImportCertState state, final Throwable error) {
                        if (success) {
                            result.status = CertStatus.OK;
                            result.value = state.cert;
                            return;
                        } else if (error != null) {
                            log.error("ImportCert error: ", error);
                            if (error instanceof SecurityException) {
                                result.status = CertStatus.PERMISSION;
                                return;
                            }
                        }
                        // For example, a wrong pin fails LoadKeyStep, so the caller receives
                        // status LOAD_KEY and no value.
                        result.status = state.step;
                    }
                }).runner.run(new ImportCertState(sn, comNo, desc, certB64, pin
                ));
        return result;
    }

    /**
     * The inputs of one makeCsr call are final; key, csrB64 and step are written by the steps as
     * the chain advances.
     */
    static final class MakeCsrState {
        final long sn;
        final int keySize;
        final String comNo;
        final String subject;
        final String pin;
        final KeyMode keyUsage;
        final boolean isDeviceBound;
        final Integer validDays;
        final boolean isRenew;
        final String altName;
        final String ou;

        MakeCsrState(long sn, int keySize, String comNo, String subject, String pin, KeyMode keyUsage,
                     boolean isDeviceBound, Integer validDays, boolean isRenew, String altName, String ou
        ) {
            this.sn = sn;
            this.keySize = keySize;
            this.comNo = comNo;
            this.subject = subject;
            this.pin = pin;
            this.keyUsage = keyUsage;
            this.isDeviceBound = isDeviceBound;
            this.validDays = validDays;
            this.isRenew = isRenew;
            this.altName = altName;
            this.ou = ou;
        }

        TempKeyRecord key;
        String csrB64;
        CertStatus step;
    }

    /**
     * Per-call state for importCert. key comes from LoadKeyStep, and cert is created by
     * PrepareResultStep and completed by ParseCertStep.
     */
    static final class ImportCertState {
        final long sn;
        final String comNo;
        final String desc;
        final String certB64;
        final String pin;

        ImportCertState(long sn, String comNo, String desc, String certB64, String pin) {
            this.sn = sn;
            this.comNo = comNo;
            this.desc = desc;
            this.certB64 = certB64;
            this.pin = pin;
        }

        TempKeyRecord key;
        CertificateSummary cert;
        CertStatus step;
    }
}
