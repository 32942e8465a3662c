package com.welnotix.twid.client;

/**
 * Takes the device clock as the session time, as no time server is configured.
 */
final class ClientSessionImpl implements ClientSession {
    final TwidClientModule module;
    private volatile long syncedTime;

    ClientSessionImpl(TwidClientModule module) {
        this.module = module;
    }

    @Override
    public void syncTime(TimeSyncListener listener) {
        syncedTime = System.currentTimeMillis();
        TwidClientModule.log.debug("session time synced: {}", syncedTime);
        listener.onTimeSyncCompleted();
    }
}
