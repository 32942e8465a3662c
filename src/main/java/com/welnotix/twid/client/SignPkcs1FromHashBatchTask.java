/*
 * Checks a batch sign-from-hash request and passes it to TwidCrypto.signPkcs1FromHashBatch. It
 * requires a selected signer domain, a current page URI and a page host within that domain, then
 * requires every entry to pass a CodecUtil decode and re-encode. The first failed check delivers
 * an ErrorCode2 and ends the task. No certificate id is passed, and the list is not tested for
 * emptiness first.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

import com.welnotix.common.codec.CodecUtil;

import java.util.ArrayList;
import java.util.List;

final class SignPkcs1FromHashBatchTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String messageList;
    final TwidCrypto.ResultHandler resultCallback;

    SignPkcs1FromHashBatchTask(TwidBrowserClient browserClient, TwidCrypto cryptoService, TwidCrypto.ResultHandler forwardTo, String dataList, TwidCrypto.ResultHandler resultCallback) {
        cryptoService.super(forwardTo);
        this.client = browserClient;
        this.messageList = dataList;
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
        // '#'-separated entries, each decoded and encoded again
        String[] parts = this.messageList.split("#");
        // An empty messageList splits into one empty entry, which then goes through the codec like
        // any other.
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
        this.client.twidCrypto.signPkcs1FromHashBatch(dataList, new TwidCrypto.ResultHandlerAdapter(this.resultCallback));
    }

    private static boolean isWithinDomain(String host, String domain) {
        // Host "a.example.com" with domain "example.com" passes through the ".example.com" suffix
        // test, while "badexample.com" fails because the dot is required.
        return host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain);
    }
}
