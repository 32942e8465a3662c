/*
 * Signs a single value with a chosen certificate once the request's origin is checked: the signer
 * domain must be set, the client must report a current page URI, and that page's host must lie
 * within the signer domain. Any failed check delivers its ErrorCode2 and returns without signing.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

final class SignPkcs1Task extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String dataToSign;
    final long certId;
    final TwidCrypto.ResultHandler resultCallback;

    SignPkcs1Task(TwidBrowserClient browserClient, TwidCrypto cryptoService, TwidCrypto.ResultHandler forwardTo, String dataToSign, long certId, TwidCrypto.ResultHandler resultCallback) {
        cryptoService.super(forwardTo);
        this.client = browserClient;
        this.dataToSign = dataToSign;
        this.certId = certId;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void execute() throws InterruptedException {
        if (TextUtils.isEmpty(this.client.signerDomain)) {
            deliver(ErrorCode2.SIGNER_NOT_SELECTED);
            return;
        }
        // A null URI leaves no page to check against, and this case is reported as the general
        // ERROR code.
        Uri uri = this.client.getCurrentUri();
        if (uri == null) {
            deliver(ErrorCode2.ERROR);
            return;
        }
        String host = uri.getHost();
        TwidBrowserClient.LOG.info("signing domain: {}, signer domain: {}", host, this.client.signerDomain);
        // the page host must lie within the selected signer's domain
        if (!isWithinDomain(host, this.client.signerDomain)) {
            deliver(ErrorCode2.UNAUTHORIZED_DOMAIN);
            return;
        }
        this.client.twidCrypto.signPkcs1(this.dataToSign, this.certId, new TwidCrypto.ResultHandlerAdapter(this.resultCallback));
    }

    private static boolean isWithinDomain(String host, String domain) {
        // A domain ".example.com" is used as the suffix directly, so the host "example.com" equals
        // neither it nor ends with it and does not match.
        return host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain);
    }
}
