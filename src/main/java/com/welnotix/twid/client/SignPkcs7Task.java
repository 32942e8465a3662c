/*
 * Handles a single message. If no signer domain is selected, or the page has no URI or its host
 * does not match, an error code is delivered instead of signing. Otherwise the message and flags
 * go unchanged to the crypto signer, and its result reaches resultHandler through an adapter
 * rather than this task's deliver.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Signs one message after checking that the current page's host falls under the selected signer
 * domain held in signerDomain.
 */
final class SignPkcs7Task extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String message;
    final long flags;
    final TwidCrypto.ResultHandler resultHandler;

    SignPkcs7Task(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler, String message, long flags, TwidCrypto.ResultHandler resultHandler) {
        twidCrypto.super(handler);
        this.client = client;
        this.message = message;
        this.flags = flags;
        this.resultHandler = resultHandler;
    }

    @Override
    public final void execute() throws InterruptedException {
        TwidBrowserClient.LOG.info("SignPkcs7. message: {}, flags: {}", message, flags);
        // DeleteCertTask clears signerDomain, so signing after a deletion fails here until a signer
        // is chosen again.
        if (TextUtils.isEmpty(client.signerDomain)) {
            deliver(ErrorCode2.SIGNER_NOT_SELECTED);
            return;
        }
        Uri currentUrl = client.getCurrentUri();
        // A page without a current URI gets the generic ERROR, not UNAUTHORIZED_DOMAIN.
        if (currentUrl == null) {
            deliver(ErrorCode2.ERROR);
            return;
        }
        String domain = currentUrl.getHost();
        TwidBrowserClient.LOG.info("signing domain: {}, signer domain: {}", domain, client.signerDomain);
        if (!matchesDomain(domain, client.signerDomain)) {
            deliver(ErrorCode2.UNAUTHORIZED_DOMAIN);
            return;
        }

        client.twidCrypto.signPkcs7(message, flags, new TwidCrypto.ResultHandlerAdapter(resultHandler));
    }

    /**
     * Example: signer "example.com" accepts "example.com" and "a.example.com" but rejects
     * "myexample.com". With a leading dot, as in ".example.com", only subdomains are accepted.
     */
    private static boolean matchesDomain(String host, String signerDomain) {
        if (host.equals(signerDomain)) {
            return true;
        }
        if (signerDomain.startsWith(".")) {
            return host.endsWith(signerDomain);
        }
        return host.endsWith("." + signerDomain);
    }
}
