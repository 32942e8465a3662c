/*
 * Connects the app chooser dialog to the browser client. When the user picks a package, the stored
 * URI is opened in that package with the new-window flag off. Cancelling only writes a log line.
 */
package com.welnotix.twid.client;

import android.net.Uri;

import com.welnotix.twid.chooser.AppChooserDialog;

final class BrowserSelectDelegate implements AppChooserDialog.AppChooserListener {
    final TwidBrowserClient client;
    final Uri uri;

    BrowserSelectDelegate(TwidBrowserClient client, Uri uri) {
        this.client = client;
        this.uri = uri;
    }

    @Override
    public void onPackageSelected(String packageName) {
        TwidBrowserClient.LOG.info("DeployDelegate: browser selected: {}", packageName);
        client.openBrowser(uri, packageName, false);
    }

    @Override
    public void onCancel() {
        TwidBrowserClient.LOG.info("DeployDelegate: cancel select browser");
    }
}
