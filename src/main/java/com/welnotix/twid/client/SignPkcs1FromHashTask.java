/*
 * Checks that a signer domain is selected, that a current page URI exists and that its host lies
 * within that domain, then hands dataToSign unchanged to TwidCrypto.signPkcs1FromHash. Each failed
 * check delivers an ErrorCode2 and stops; dataToSign itself is not validated here.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

final class SignPkcs1FromHashTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String dataToSign;
    final TwidCrypto.ResultHandler resultCallback;

    SignPkcs1FromHashTask(TwidBrowserClient browserClient, TwidCrypto cryptoService, TwidCrypto.ResultHandler forwardTo, String dataToSign, TwidCrypto.ResultHandler resultCallback) {
        cryptoService.super(forwardTo);
        this.client = browserClient;
        this.dataToSign = dataToSign;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void execute() throws InterruptedException {
        if (TextUtils.isEmpty(this.client.signerDomain)) {
            deliver(ErrorCode2.SIGNER_NOT_SELECTED);
            return;
        }
        Uri uri = this.client.getCurrentUri();
        if (uri == null) {
            deliver(ErrorCode2.ERROR);
            return;
        }
        String host = uri.getHost();
        TwidBrowserClient.LOG.info("signing domain: {}, signer domain: {}", host, this.client.signerDomain);
        if (!isWithinDomain(host, this.client.signerDomain)) {
            deliver(ErrorCode2.UNAUTHORIZED_DOMAIN);
            return;
        }
        // No certificate id is given here; the result is forwarded through a ResultHandlerAdapter
        // around resultCallback.
        this.client.twidCrypto.signPkcs1FromHash(this.dataToSign, new TwidCrypto.ResultHandlerAdapter(this.resultCallback));
    }

    private static boolean isWithinDomain(String host, String domain) {
        // A domain "example.com" matches the host "example.com" exactly, or any host ending in
        // ".example.com".
        return host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain);
    }
}
