/*
 * Starts a challenge with the server. It draws a fresh random request code, stores it on the
 * client, encrypts it together with the auth IV, and returns the result as a content field.
 * VerifyServerResponseTask later checks the reply against requestCode + 1.
 */
package com.welnotix.twid.client;

import com.welnotix.common.crypto.AesUtil;
import com.welnotix.common.crypto.CryptoException;
import com.welnotix.common.codec.CodecUtil;

import java.security.SecureRandom;

final class GetServerAuthTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;

    GetServerAuthTask(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler) {
        twidCrypto.super(handler);
        this.client = client;
    }

    @Override
    public final void execute() throws CryptoException {
        TwidBrowserClient.LOG.info("GetServerAuth");
        // 產生亂數
        SecureRandom rand = new SecureRandom();
        // Drawing repeats until the code is above 0x10000000. This rules out zero and negatives
        // and keeps %08X at exactly eight hex digits.
        do {
            client.requestCode = rand.nextInt();
        } while (client.requestCode <= 0x10000000);

        String authIV = client.webInfo.authIv;
        // fall back to the default auth IV
        if (authIV == null) {
            authIV = client.clientStore.getServerAuthCode();
            TwidBrowserClient.LOG.debug("put with default authIV");
        }

        String plainText = String.format("%s-%08X", authIV, client.requestCode);
        byte[] encBlob = AesUtil.encrypt(plainText);
        String encText = CodecUtil.encodeBase64(encBlob);

        // Example: IV "abc" and code 0x2A3B4C5D give the plain text "abc-2A3B4C5D". Content is the
        // Base64 ciphertext, a dash, then the code in decimal, 708529245.
        String content = encText + "-" + client.requestCode;

        client.retryCount = 3001;
        JsonRequestBuilder.EnrollBuilder enrollBuilder = new JsonRequestBuilder.EnrollBuilder();
        enrollBuilder.fields.put("content", content);
        deliver(enrollBuilder);
    }

}
