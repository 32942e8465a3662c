/*
 * Holds a CertManager and a CertRepository that Dagger assigns through
 * ClientHandler_MembersInjector after the empty constructor has run.
 */
package com.welnotix.twid.client;

import javax.inject.Inject;

import com.welnotix.twid.cert.CertManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ClientHandler.class);

    @Inject
    CertManager certManager;

    @Inject
    CertRepository certRepository;

    @Inject
    ClientHandler() {

    }
}
