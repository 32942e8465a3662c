/*
 * Opens a URL with a fallback outside the WebView. Both URLs must be non-empty; otherwise a
 * warning is shown on the UI thread and INVALID_PARAM is returned. Valid input is parsed on the UI
 * thread and passed to openBrowser2 with the deployment config's browser package, which stays null
 * when none is configured.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

import com.welnotix.core.util.UiThread;
import com.welnotix.twid.ui.DialogHelper;

final class OpenUrlsTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String url;
    final String fallbackUrl;

    OpenUrlsTask(TwidBrowserClient twidBrowserClient, TwidCrypto twidCrypto, TwidCrypto.ResultHandler resultHandler, String url, String fallbackUrl) {
        twidCrypto.super(resultHandler);
        this.client = twidBrowserClient;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    public void execute() {
        // A missing fallback is rejected exactly like a missing target URL, and nothing is logged
        // before this check.
        if (TextUtils.isEmpty(this.url) || TextUtils.isEmpty(fallbackUrl)) {
            UiThread.post(new Runnable() {
                @Override
                public final void run() {
                    DialogHelper.showWarning(client.context, ErrorCode2.INVALID_PARAM.getMessage());
                }
            });

            deliver(ErrorCode2.INVALID_PARAM);
            return;
        }
        TwidBrowserClient.LOG.info("open url");

        UiThread.post(new Runnable() {
            @Override
            public final void run() {
                Uri targetUri = Uri.parse(url);
                Uri fallbackUri = Uri.parse(fallbackUrl);
                String packageName = null;
                DeployConfig deployer = DeployConfig.getInstance();

                if (deployer.browserPackage != null) {
                    // using another package
                    packageName = deployer.browserPackage;
                }
                client.openBrowser2(targetUri, fallbackUri, packageName);
            }
        });
        // The result is delivered without waiting for openBrowser2, so OK only means both strings
        // were present.
        deliverOk();
    }
}
