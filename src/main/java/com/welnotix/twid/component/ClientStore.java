package com.welnotix.twid.component;

/**
 * The app's identity and settings as the page and the server see them.
 */
public interface ClientStore {
    String getWebViewVersion();

    String getVendorCode();

    void setVendorCode(String vendorCode);

    String getServerAuthCode();

    void setServerAuthCode(String serverAuthCode);

    String getStoreName();

    String getLabel();

    int getCertPasswordMinLength();
}
