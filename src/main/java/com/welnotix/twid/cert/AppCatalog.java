package com.welnotix.twid.cert;

import com.welnotix.twid.model.CertificateSummary;
import com.welnotix.twid.state.KeyMode;

/**
 * Certificate enrolment for a web: a key and its CSR, then the issued certificate.
 */
public interface AppCatalog {
    Result<String> makeCsr(long sn, int keySize, String comNo, String subject, String pin, KeyMode keyUsage,
                           boolean isDeviceBound, Integer validDays, boolean isRenew, String altName, String ou);

    Result<CertificateSummary> importCert(long sn, String comNo, String desc, String certB64, String pin);
}
