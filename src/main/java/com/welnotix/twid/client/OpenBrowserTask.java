/*
 * Opens a page-supplied URL outside the WebView. An empty URL shows a warning on the UI thread and
 * answers INVALID_PARAM. Otherwise the URL is parsed and passed to openBrowser on the UI thread,
 * with the deployment config's browser package when one is set and the new-window flag off.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

import com.welnotix.core.util.UiThread;
import com.welnotix.twid.ui.DialogHelper;

final class OpenBrowserTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String url;

    OpenBrowserTask(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler, String url) {
        twidCrypto.super(handler);
        this.client = client;
        this.url = url;
    }

    @Override
    public final void execute() {
        TwidBrowserClient.LOG.info("OpenBrowser: {}", this.url);
        if (TextUtils.isEmpty(this.url)) {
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
                Uri targetUrl = Uri.parse(url);
                String packageName = null;
                DeployConfig deployer = DeployConfig.getInstance();
                if (deployer.browserPackage != null) {
                    // using another package
                    packageName = deployer.browserPackage;
                }
                client.openBrowser(targetUrl, packageName, false);
            }
        });
        // OK is delivered right after posting, before the browser is opened. It only confirms that
        // the URL was present.
        deliverOk();
    }
}
