/*
 * Checks the server's answer to the challenge set up by GetServerAuthTask. The expected text is
 * rebuilt from the auth IV (or the client store's default) and requestCode + 1, then encrypted,
 * Base64-encoded and compared with the response ignoring case. The result field holds 0 on a match
 * and 3004 otherwise; the same value is left in retryCount.
 */
package com.welnotix.twid.client;

import com.welnotix.common.crypto.AesUtil;
import com.welnotix.common.crypto.CryptoException;
import com.welnotix.common.codec.CodecUtil;

final class VerifyServerResponseTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String response;

    VerifyServerResponseTask(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler, String response) {
        twidCrypto.super(handler);
        this.client = client;
        this.response = response;
    }

    @Override
    public final void execute() throws CryptoException {
        TwidBrowserClient.LOG.info("VerifyServerResponse: {}", response);
        client.retryCount = 3004;

        String authIV = client.webInfo.authIv;
        // Example: a stored code of 0x2A3B4C5D with IV "abc" expects "abc-2A3B4C5E" before
        // encryption. At Integer.MAX_VALUE the increment wraps, and the code prints as 80000000.
        int incCode = client.requestCode + 1;
        String plainText;
        // fall back to the default auth IV
        if (authIV == null) {
            authIV = client.clientStore.getServerAuthCode();
            TwidBrowserClient.LOG.debug("response with default authIV");
        }
        plainText = String.format("%s-%08X", authIV, incCode);

        byte[] encBlob = AesUtil.encrypt(plainText);
        String encText = CodecUtil.encodeBase64(encBlob);

        if (encText.equalsIgnoreCase(response)) {
            client.retryCount = 0;
        }

        JsonRequestBuilder.LongValueBuilder resultBuilder = new JsonRequestBuilder.LongValueBuilder();
        long result = client.retryCount;
        resultBuilder.fields.put("result", result);
        deliver(resultBuilder);
    }
}
