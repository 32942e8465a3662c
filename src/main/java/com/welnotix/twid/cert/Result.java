/*
 * Pairs an enrolment status with the value the call returned.
 */
package com.welnotix.twid.cert;

public final class Result<T> {
    public CertStatus status;
    public T value;
}
