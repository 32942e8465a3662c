package com.welnotix.twid.client;

/**
 * Notified when a time synchronisation completes; the call carries no result.
 */
public interface TimeSyncListener {
    void onTimeSyncCompleted();
}
