/*
 * Implements ClientStore with app settings gathered once in the constructor: the package version
 * name, a fixed web view version, and the vendor code, server auth code and minimum certificate
 * password length read from resources. The vendor code and server auth code can be replaced later
 * through setters. The component creates one SystemInfo, so a change made through a setter is seen
 * by every holder of that object.
 */
package com.welnotix.twid.component;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welnotix.twid.core.R;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SystemInfo implements ClientStore {

    private static final Logger log = LoggerFactory.getLogger(SystemInfo.class);
    Context context;
    String versionName;
    String webViewVersion;
    String vendorCode;
    String serverAuthCode;
    String label;
    int certPasswordMinLength;

    @Inject
    public SystemInfo(Context context) {
        this.context = context;

        try {
            // Flags 0 requests only the basic package info needed for versionName. A
            // NameNotFoundException on the app's own package is rethrown as an AssertionError, so
            // construction fails instead of leaving versionName null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("Could not get package name: " + e);
        }

        webViewVersion = "3.5.4.1";
        vendorCode = context.getString(R.string.twid_app_vendor_code);
        serverAuthCode = context.getString(R.string.twid_app_server_auth_code);
        certPasswordMinLength = context.getResources().getInteger(R.integer.twid_setting_cert_pw_length_min);

        // The server auth code is not among the logged values.
        log.info("System Info: ");
        log.info("\tVERSION NAME: {}", versionName);
        log.info("\tWEBVIEW VERSION NAME: {}", webViewVersion);
        log.info("\tVENDOR CODE: {}", vendorCode);
        log.info("\tCERT PW LENGTH MIN: {}", certPasswordMinLength);
    }

    @Override
    public final String getWebViewVersion() {
        return webViewVersion;
    }

    @Override
    public final void setVendorCode(String vendorCode) {
        // Replaces the value read from resources and logs the change, whereas setServerAuthCode
        // logs nothing.
        this.vendorCode = vendorCode;
        log.info("change VENDOR CODE: {}", vendorCode);
    }

    @Override
    public final String getVendorCode() {
        return vendorCode;
    }

    @Override
    public final String getStoreName() {
        // A fixed store name, not read from resources.
        return "GP";
    }

    @Override
    public final void setServerAuthCode(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    @Override
    public final String getLabel() {
        return label;
    }

    @Override
    public final int getCertPasswordMinLength() {
        return certPasswordMinLength;
    }

    @Override
    public final String getServerAuthCode(){
        return serverAuthCode;
    }
}
