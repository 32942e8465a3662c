/*
 * Resolves a key name for a base64 certificate within a signer domain by calling
 * CertDatabase.getComUserDeviceId on the injected database.
 */
package com.welnotix.twid.client;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welnotix.twid.db.CertDatabase;
import com.welnotix.twid.db.CertException;

@Singleton
public class SignerAdapter implements KeyNameResolver {

    private static final Logger log = LoggerFactory.getLogger(SignerAdapter.class);

    CertDatabase signer;

    @Inject
    public SignerAdapter(CertDatabase signer) {
        this.signer = signer;
    }

    @Override
    public final String resolveKey(String certB64, String signerDomain) {
        try {
            return signer.getComUserDeviceId(certB64, signerDomain);
        } catch (CertException e) {
            log.error("", e);
            return null;
        }
    }
}
