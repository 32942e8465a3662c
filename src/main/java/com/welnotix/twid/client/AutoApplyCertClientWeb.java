package com.welnotix.twid.client;

/**
 * The web to change to once a certificate is imported, when one is set.
 */
public final class AutoApplyCertClientWeb {
    private static final AutoApplyCertClientWeb INSTANCE = new AutoApplyCertClientWeb();

    volatile long webId;
    volatile String url;

    private AutoApplyCertClientWeb() {
    }

    public static AutoApplyCertClientWeb getInstance() {
        return INSTANCE;
    }

    public boolean isValid() {
        return webId > 0 && url != null;
    }
}
