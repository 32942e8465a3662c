package com.welnotix.twid.client;

/**
 * The WebCA flow in progress, if any: the web to go back to and the error the page reported.
 */
public final class WebCaState {
    private static final WebCaState INSTANCE = new WebCaState();

    volatile boolean active;
    volatile long webSn;
    volatile String url;
    volatile String errorCode;
    volatile String errorMessage;

    private WebCaState() {
    }

    public static WebCaState getInstance() {
        return INSTANCE;
    }

    public boolean isActive() {
        return active;
    }
}
