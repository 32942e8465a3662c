/*
 * Signs page text as PKCS#7 with the selected signer, but only for pages on the domain recorded by
 * SelectSignerExTask. The signature goes to callback through a ResultHandlerAdapter; refusals go
 * to the task's own handler.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

final class SignPkcs7Utf8Task extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final TwidCrypto.ResultHandler callback;
    final long flags;
    final String data;
    
    SignPkcs7Utf8Task(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler resultHandler, final long flags, final String data, final TwidCrypto.ResultHandler callback) {
        twidCrypto.super(resultHandler);
        this.client = client;
        this.flags = flags;
        this.data = data;
        this.callback = callback;
    }
    
    @Override
    public final void execute() throws InterruptedException {
        if (TextUtils.isEmpty(this.client.signerDomain)) {
            this.deliver(ErrorCode2.SIGNER_NOT_SELECTED);
            return;
        }
        final Uri currentUrl = this.client.getCurrentUri();
        if (currentUrl == null) {
            this.deliver(ErrorCode2.ERROR);
            return;
        }
        final String host = currentUrl.getHost();
        TwidBrowserClient.LOG.info("signing domain: {}, signer domain: {}", host, this.client.signerDomain);
        // Accepts the signer domain itself or any subdomain. With signer domain b.c, hosts b.c and
        // x.b.c pass, while xb.c fails because the check needs the leading dot.
        if (!host.equals(this.client.signerDomain) && !host.endsWith("." + this.client.signerDomain)) {
            this.deliver(ErrorCode2.UNAUTHORIZED_DOMAIN);
            return;
        }
        // Clears the low four flag bits and sets bit 0: flags 0x26 become 0x21.
        this.client.twidCrypto.signPkcs7(this.data, (this.flags & 0xFFFFFFFFFFFFFFF0L) | 0x1L, new TwidCrypto.ResultHandlerAdapter(this.callback));
    }
}
