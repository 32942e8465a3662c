/*
 * Checks a batch PKCS#1 signing request from the browser client and passes it to TwidCrypto. The
 * checks run in order, and the first failure delivers an ErrorCode2 and stops the task: an empty
 * message list, no signer domain selected, no current page URI, a page host outside the signer
 * domain, or an entry that fails the codec round trip. Only after all of them pass does
 * signPkcs1Batch receive the entries and the certificate id, with its result going to a
 * ResultHandlerAdapter around resultCallback.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

import com.welnotix.common.codec.CodecUtil;

import java.util.ArrayList;
import java.util.List;

final class SignPkcs1BatchTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String messageList;
    final long certId;
    final TwidCrypto.ResultHandler resultCallback;

    SignPkcs1BatchTask(TwidBrowserClient browserClient, TwidCrypto cryptoService, TwidCrypto.ResultHandler forwardTo, String dataList, long certId, TwidCrypto.ResultHandler resultCallback) {
        cryptoService.super(forwardTo);
        this.client = browserClient;
        this.messageList = dataList;
        this.certId = certId;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void execute() throws InterruptedException {
        if (TextUtils.isEmpty(this.messageList)) {
            deliver(ErrorCode2.INVALID_PARAM);
            return;
        }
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
        // Java's split drops trailing empty parts, so "a#b#" gives two entries; one bad entry
        // fails the whole batch.
        String[] parts = this.messageList.split("#");
        List<String> dataList = new ArrayList<>(parts.length);
        try {
            for (String str : parts) {
                dataList.add(CodecUtil.encode(CodecUtil.decode(str)));
            }
        } catch (Exception e) {
            TwidBrowserClient.LOG.info("parse message list error", e);
            deliver(ErrorCode2.INVALID_PARAM);
            return;
        }
        this.client.twidCrypto.signPkcs1Batch(dataList, this.certId, new TwidCrypto.ResultHandlerAdapter(this.resultCallback));
    }

    private static boolean isWithinDomain(String host, String domain) {
        return host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain);
    }
}
