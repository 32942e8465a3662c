/*
 * Reports the WebView version string kept by the client store as a single "version" field, placed
 * directly in the revoke builder's fields map.
 */
package com.welnotix.twid.client;

final class GetVersionTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;

    GetVersionTask(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler) {
        twidCrypto.super(handler);
        this.client = client;
    }

    @Override
    public final void execute() {
        TwidBrowserClient.LOG.info("GetVersion");
        JsonRequestBuilder.RevokeBuilder versionJsonBuilder = new JsonRequestBuilder.RevokeBuilder();
        String browserVersion = client.clientStore.getWebViewVersion();
        versionJsonBuilder.fields.put("version", browserVersion);
        deliver(versionJsonBuilder);
    }
}
