package com.welnotix.twid.client;

/**
 * A deploy flow's settings: the browser package to open URLs with and the value the page sets.
 */
public final class DeployConfig {
    private static final DeployConfig INSTANCE = new DeployConfig();

    volatile boolean active;
    volatile String browserPackage;
    volatile String deployName;
    volatile String deployValue;

    private DeployConfig() {
    }

    public static DeployConfig getInstance() {
        return INSTANCE;
    }

    public boolean isActive() {
        return active;
    }
}
