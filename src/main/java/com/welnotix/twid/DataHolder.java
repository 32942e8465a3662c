package com.welnotix.twid;

/**
 * Data that one page hands to the next through SetData and GetData.
 */
public final class DataHolder {
    private static final DataHolder INSTANCE = new DataHolder();

    private String sharedData;

    private DataHolder() {
    }

    public static DataHolder getInstance() {
        return INSTANCE;
    }

    public synchronized String getSharedData() {
        return sharedData;
    }

    public synchronized void setSharedData(String sharedData) {
        this.sharedData = sharedData;
    }
}
