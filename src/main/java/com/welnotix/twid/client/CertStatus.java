/*
 * Contract with a single yes-or-no query, isReady, about certificate state.
 */
package com.welnotix.twid.client;

public interface CertStatus {
    boolean isReady();
}
