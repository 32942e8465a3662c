package com.welnotix.twid.client;

/**
 * The session's clock, synced before a signer is chosen.
 */
public interface ClientSession {
    void syncTime(TimeSyncListener listener);
}
