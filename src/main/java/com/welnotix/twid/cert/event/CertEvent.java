package com.welnotix.twid.cert.event;

/**
 * Base of the events about stored certificates.
 */
public class CertEvent {
}
