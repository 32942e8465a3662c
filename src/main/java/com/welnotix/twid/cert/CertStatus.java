package com.welnotix.twid.cert;

/**
 * Outcome of an enrolment chain: OK, or the stage it stopped in.
 */
public enum CertStatus {
    OK, GEN_KEY, STORE_KEY, LOAD_KEY, IMPORT_CERT, PARSE_CERT, STORE_CERT, PERMISSION
}
