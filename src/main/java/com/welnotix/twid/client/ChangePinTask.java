package com.welnotix.twid.client;

import android.text.TextUtils;

import java.util.Map;

/**
 * Changes the PIN for the certificate given as certb64. This only happens when its fingerprint
 * matches the one bound to the client's web info.
 */
final class ChangePinTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String certFingerInput;
    final String certb64Input;
    final String ob64Input;
    final String eValueInput;
    final String eb64Input;
    final TwidCrypto.ResultHandler resultCallback;

    ChangePinTask(TwidBrowserClient browserClient, TwidCrypto cryptoService, TwidCrypto.ResultHandler forwardTo, String certFingerInput, String certb64Input, String ob64Input, String eValueInput, String eb64Input, TwidCrypto.ResultHandler resultCallback) {
        cryptoService.super(forwardTo);
        this.client = browserClient;
        this.certFingerInput = certFingerInput;
        this.certb64Input = certb64Input;
        this.ob64Input = ob64Input;
        this.eValueInput = eValueInput;
        this.eb64Input = eb64Input;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void execute() {
        // Logs the raw fingerprint input, before cleanString has run.
        TwidBrowserClient.LOG.info("ChangePIN: {}", this.certFingerInput);
        String certFinger = TwidBrowserClient.cleanString(this.certFingerInput);
        String certb64 = TwidBrowserClient.cleanString(this.certb64Input);
        String ob64 = TwidBrowserClient.cleanString(this.ob64Input);
        String eValue = TwidBrowserClient.cleanString(this.eValueInput);
        String eb64 = TwidBrowserClient.cleanString(this.eb64Input);
        // Only the fingerprint, the certificate and ob64 must be non-empty. eValue and eb64 may be
        // empty.
        if (TextUtils.isEmpty(certFinger) || TextUtils.isEmpty(certb64) || TextUtils.isEmpty(ob64)) {
            deliver(ErrorCode2.INVALID_PARAM);
        } else if (!this.client.webInfo.comNo.equals(certFinger)) {
            deliver(ErrorCode2.UNAUTHORIZED_WEBCOM);
        } else {
            this.client.twidCrypto.changePin(certb64, ob64, eValue, eb64, this.client.new ResultCallback(this.resultCallback) {
                @Override
                public final void onResult(String str, String str2, Map<String, String> map) {
                    // The client is told the certificate process is done only on OK, and before
                    // the result is forwarded to the caller.
                    if (ErrorCode2.OK.equals(ErrorCode2.fromCode(str))) {
                        ChangePinTask.this.client.notifyCertProcessDone();
                    }
                    super.onResult(str, str2, map);
                }
            });
        }
    }
}
