/*
 * Selects the signer for a page in steps. It first clears any earlier signer, then verifies the
 * page's token on the UI thread through VerifyTokenJob. Depending on one flag bit, it then either
 * lets the page pick a certificate without a PIN, or runs the full selectSignerEx flow. On
 * success, it records the page's domain, which SignPkcs7Utf8Task later requires before it signs.
 */
package com.welnotix.twid.client;

import android.net.Uri;

import com.welnotix.common.concurrent.JobResult;
import com.welnotix.common.result.ResultCode;

final class SelectSignerExTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    /**
     * Used only on the 0x1000 path, wrapped in a CertChooserHandler; every other answer goes to
     * the task's own handler.
     */
    final TwidCrypto.ResultHandler callback;
    final long flags;
    final long keyUsage;
    final String extra;
    final String filter;
    /**
     * Passed to selectSignerEx, where a non-empty value stands in for the typed PIN.
     */
    final String pinHash;
    final String token;
    
    SelectSignerExTask(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler resultHandler, final String token, final long flags, final String filter, final String extra, final long keyUsage, final TwidCrypto.ResultHandler callback, final String pinHash) {
        twidCrypto.super(resultHandler);
        this.client = client;
        this.token = token;
        this.flags = flags;
        this.filter = filter;
        this.extra = extra;
        this.keyUsage = keyUsage;
        this.callback = callback;
        this.pinHash = pinHash;
    }
    
    @Override
    public final void execute() throws InterruptedException {
        TwidBrowserClient.LOG.info("SelectSignerEx, token: {}", this.token);
        final String cleanToken = TwidBrowserClient.cleanString(this.token);
        // Cleared before the token check, so any failure below leaves no signer and signing
        // answers SIGNER_NOT_SELECTED.
        this.client.signerDomain = null;
        this.client.twidCrypto.selectedCert = null;
        // A timeout of 0 waits until VerifyTokenJob calls back; the cleaned token is both the job
        // parameter and what it checks.
        final JobResult outcome = this.client.twidCrypto.worker.runAndWait(cleanToken, new VerifyTokenJob(this, cleanToken), 0);
        TwidBrowserClient.LOG.info("verify token result: {}", outcome.error);
        // An error means the job threw or could not complete; a non-OK value is itself a
        // ResultCode and is passed on unchanged.
        if (outcome.error != null) {
            this.deliver(outcome.error);
            return;
        }
        if (outcome.value != ErrorCode2.OK) {
            this.deliver((ResultCode) outcome.value);
            return;
        }
        // With the bit set, for example flags 0x1001, only a certificate is listed. signerDomain
        // stays null, so signing stays refused.
        if ((this.flags & 0x1000L) == 0x1000L) {
            this.client.twidCrypto.getCert(this.filter, this.extra, this.flags, this.keyUsage, this.client.new CertChooserHandler(this.callback));
            return;
        }
        final TwidBrowserClient.AuthResultHandler selection = this.client.new AuthResultHandler();
        this.client.twidCrypto.selectSignerEx(this.client.context, this.filter, this.pinHash, this.extra, this.flags, this.keyUsage, selection);
        // selection already holds the outcome when selectSignerEx returns, so its fields can be
        // read here.
        if (ErrorCode2.OK == selection.authResult) {
            final Uri currentUrl = this.client.getCurrentUri();
            // selectedCert is already set at this point, but signing stays refused because
            // signerDomain remains null.
            if (currentUrl == null) {
                this.deliver(ErrorCode2.ERROR);
                return;
            }
            TwidBrowserClient.LOG.debug("current url: {}", currentUrl);
            // Drops the first host label: host a.b.c gives b.c, while a host with no dot, such as
            // b, is kept whole.
            final String[] split = currentUrl.getHost().split("\\.", 2);
            if (split.length == 2) {
                this.client.signerDomain = split[1];
            }
            else {
                this.client.signerDomain = split[0];
            }
            TwidBrowserClient.LOG.info("signer domain: {}", this.client.signerDomain);
            this.deliver(selection.authData);
            return;
        }
        this.deliver(selection.authResult);
    }
}
