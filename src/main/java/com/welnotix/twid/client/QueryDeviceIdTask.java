/*
 * Returns device information to the web page once the cleaned app id and cert id are non-empty and
 * a key name can be resolved for them. The resolved name serves as the device id. The other fields
 * come from the client store, the installed app and the OS build.
 */
package com.welnotix.twid.client;

import android.os.Build;
import android.text.TextUtils;

import com.welnotix.twid.ui.AndroidUtil;

final class QueryDeviceIdTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String appId;
    final String certId;

    QueryDeviceIdTask(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler, String appId, String certId) {
        twidCrypto.super(handler);
        this.client = client;
        this.appId = appId;
        this.certId = certId;
    }

    @Override
    public final void execute() {
        TwidBrowserClient.LOG.info("QueryDeviceId: {}, {}", appId, certId);
        String trimmedAppId = TwidBrowserClient.cleanString(appId);
        String trimmedCertId = TwidBrowserClient.cleanString(certId);
        if (TextUtils.isEmpty(trimmedAppId) || TextUtils.isEmpty(trimmedCertId)) {
            deliver(ErrorCode2.INVALID_PARAM);
            return;
        }

        // Unlike the certificate tasks, this one does not compare the app id with the client's
        // comNo. A null key name yields the generic ERROR.
        final String deviceId = client.keyNameResolver.resolveKey(trimmedAppId, trimmedCertId);
        if (deviceId == null) {
            deliver(ErrorCode2.ERROR);
            return;
        }

        String appVersion = AndroidUtil.getAppVersion(client.context);
        // Example: on Android 13 the OS version field is "13". String.valueOf turns a null release
        // into the text "null" rather than failing.
        JsonRequestBuilder.DeviceInfoBuilder builder = JsonRequestBuilder
                .newDeviceBuilder()
                .setDeviceType(client.clientStore.getLabel())
                .setVendor(client.clientStore.getVendorCode())
                .setDeviceId(deviceId)
                .setAppVersion(appVersion)
                .setOsVersion(String.valueOf(Build.VERSION.RELEASE))
                .setBrdId(client.clientStore.getStoreName())
                .setBundleId(client.context.getPackageName())
                .setComponentVersion(client.clientStore.getWebViewVersion())
                .setDeviceModel(TwidBrowserClient.getDeviceName());

        deliver(builder);
    }
}
