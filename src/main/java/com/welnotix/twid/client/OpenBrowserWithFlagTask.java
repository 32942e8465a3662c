/*
 * Follows the same flow as OpenBrowserTask, but passes the caller's newWindow flag through to
 * openBrowser. An empty URL produces a UI-thread warning plus INVALID_PARAM. A non-empty URL is
 * parsed and opened on the UI thread, preferring the deployment config's browser package when it
 * is set.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

import com.welnotix.core.util.UiThread;
import com.welnotix.twid.ui.DialogHelper;

final class OpenBrowserWithFlagTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String url;
    final boolean newWindow;

    OpenBrowserWithFlagTask(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler, String url, boolean newWindow) {
        twidCrypto.super(handler);
        this.client = client;
        this.url = url;
        this.newWindow = newWindow;
    }

    @Override
    public final void execute() {
        TwidBrowserClient.LOG.info("OpenBrowser: {}", url);
        if (TextUtils.isEmpty(url)) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showWarning(client.context, ErrorCode2.INVALID_PARAM.getMessage());
                }
            });
            deliver(ErrorCode2.INVALID_PARAM);
            return;
        }
        TwidBrowserClient.LOG.info("open url");
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                Uri targetUrl = Uri.parse(url);
                String packageName = null;
                DeployConfig deployer = DeployConfig.getInstance();
                if (deployer.browserPackage != null) {
                    // using another package
                    packageName = deployer.browserPackage;
                }
                client.openBrowser(targetUrl, packageName, newWindow);
            }
        });
        // Delivery happens before the posted runnable runs, so nothing that happens while opening
        // can change the result the page receives.
        deliverOk();
    }
}
