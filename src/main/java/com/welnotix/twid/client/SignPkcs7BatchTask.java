/*
 * Signs several messages in one request, after the same checks as the single-message task. The
 * '#'-separated list must be non-empty, a signer domain must be selected, and the current page's
 * host must fall under that domain. Each entry is then Base64-decoded to text, and the whole list
 * goes to the batch signer. Its result reaches resultHandler through an adapter rather than this
 * task's deliver.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

import com.welnotix.common.codec.CodecUtil;

import java.util.ArrayList;
import java.util.List;

final class SignPkcs7BatchTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String messageList;
    final long flags;
    final TwidCrypto.ResultHandler resultHandler;

    SignPkcs7BatchTask(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler, String messageList, long flags, TwidCrypto.ResultHandler resultHandler) {
        twidCrypto.super(handler);
        this.client = client;
        this.messageList = messageList;
        this.flags = flags;
        this.resultHandler = resultHandler;
    }

    @Override
    public final void execute() throws InterruptedException {
        if (TextUtils.isEmpty(messageList)) {
            deliver(ErrorCode2.INVALID_PARAM);
            return;
        }
        if (TextUtils.isEmpty(client.signerDomain)) {
            deliver(ErrorCode2.SIGNER_NOT_SELECTED);
            return;
        }
        Uri currentUrl = client.getCurrentUri();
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

        // Java's split drops trailing empty strings, so "a#b#" yields two entries. "a##b" keeps an
        // empty middle entry, which is decoded like the others.
        String[] messages = messageList.split("#");
        List<String> messageSet = new ArrayList<>(messages.length);
        try {
            for (String msg : messages) {
                byte[] decodedMessage = CodecUtil.decodeBase64(msg);
                messageSet.add(CodecUtil.fromBytes(decodedMessage));
            }
        } catch (Exception e) {
            // Any decode or conversion failure rejects the whole batch with INVALID_PARAM, so none
            // of the messages is signed.
            TwidBrowserClient.LOG.info("parse message list error", e);
            deliver(ErrorCode2.INVALID_PARAM);
            return;
        }

        client.twidCrypto.signPkcs7Batch(messageSet, flags, new TwidCrypto.ResultHandlerAdapter(resultHandler));
    }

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
