/*
 * Asks the host for READ_PHONE_STATE through the client's permission listener, and completes the
 * job's callback with a Boolean result.
 */
package com.welnotix.twid.client;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.ValueCallback;

import com.welnotix.common.concurrent.Job;
import com.welnotix.common.concurrent.Callback;
import com.welnotix.twid.ui.AndroidUtil;

final class PhonePermissionRequest implements Job {
    final TwidBrowserClient client;

    PhonePermissionRequest(TwidBrowserClient client) {
        this.client = client;
    }

    @Override
    public void run(Object param, final Callback callback) {
        client.requestPermissionListener.onRequestPermission(Manifest.permission.READ_PHONE_STATE, new ValueCallback() {
            @Override
            public final void onReceiveValue(Object o) {
                Boolean granted = (Boolean) o;
                // The listener's answer is checked again: null becomes false, and true counts only
                // if the system also reports the permission as granted. A false result therefore
                // means either denied or not actually held.
                if (granted == null || granted && (AndroidUtil.checkSelfPermission(client.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
                    granted = false;
                }
                callback.complete(granted);
            }
        });
    }
}
