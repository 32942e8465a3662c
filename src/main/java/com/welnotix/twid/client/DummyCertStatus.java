/*
 * CertStatus that writes a debug line through the module's logger and reports ready on every
 * isReady call.
 */
package com.welnotix.twid.client;

final class DummyCertStatus implements CertStatus {
    final TwidClientModule module;

    DummyCertStatus(TwidClientModule module) {
        this.module = module;
    }

    @Override
    public final boolean isReady() {
        TwidClientModule.log.debug("dummy token verifier called");
        return true;
    }
}
