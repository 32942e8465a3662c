/*
 * Clears the chosen signer and its domain, so signing tasks answer SIGNER_NOT_SELECTED until
 * SelectSignerEx succeeds again, then answers OK.
 */
package com.welnotix.twid.client;

final class ResetKeyTask extends TwidCrypto.StringTask
{
    final TwidBrowserClient client;

    ResetKeyTask(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler resultHandler) {
        twidCrypto.super(resultHandler);
        this.client = client;
    }
    
    @Override
    public final void execute() {
        TwidBrowserClient.LOG.info("ResetKey");
        this.client.signerDomain = null;
        this.client.twidCrypto.selectedCert = null;
        this.deliverOk();
    }
}
