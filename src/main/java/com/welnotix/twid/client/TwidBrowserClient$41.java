package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.common.concurrent.JobResult;
import com.welnotix.twid.state.KeyMode;
import com.welnotix.twid.cert.Result;

import org.json.JSONException;

final class TwidBrowserClient$41 extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String commonName;
    final int keyBits;
    final int keyModeCode;
    final String options;
    final String password;
    final String webCom;
    
    TwidBrowserClient$41(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler resultHandler, final int keyBits, final String webCom, final String commonName, final String password, final int keyModeCode, final String options) {
        twidCrypto.super(resultHandler);
        this.client = client;
        this.keyBits = keyBits;
        this.webCom = webCom;
        this.commonName = commonName;
        this.password = password;
        this.keyModeCode = keyModeCode;
        this.options = options;
    }
    
    @Override
    public final void execute() throws InterruptedException {
        TwidBrowserClient.LOG.info("MakeCSR: {}, {}, {}, {}, {}, {}", this.keyBits, this.webCom, this.commonName, "******", this.keyModeCode, this.options);
        final KeyMode keyMode = TwidBrowserClient.toPinSaveMode(this.keyModeCode);
        final String cleanString = TwidBrowserClient.cleanString(this.webCom);
        final String cleanString2 = TwidBrowserClient.cleanString(this.commonName);
        String cleanString3;
        if (keyMode != null) {
            cleanString3 = TwidBrowserClient.cleanString(this.password);
        }
        else {
            cleanString3 = null;
        }
        final String cleanString4 = TwidBrowserClient.cleanString(this.options);
        if (TextUtils.isEmpty(cleanString) || TextUtils.isEmpty(cleanString2) || this.keyBits == 0) {
            this.deliver(ErrorCode2.INVALID_PARAM);
            return;
        }
        BindingStatus parse;
        if (!TextUtils.isEmpty(cleanString4)) {
            try {
                parse = BindingStatus.parse(cleanString4);
            }
            catch (JSONException ex) {
                TwidBrowserClient.LOG.info("MakeCsr options parsing error", ex);
                this.deliver(ErrorCode2.INVALID_PARAM);
                return;
            }
        }
        else {
            parse = new BindingStatus();
        }
        if (!this.client.webInfo.comNo.equals(cleanString)) {
            this.deliver(ErrorCode2.UNAUTHORIZED_WEBCOM);
            return;
        }
        if (this.keyBits % 1024 != 0) {
            this.deliver(ErrorCode2.INVALID_KEY_BITS);
            return;
        }
        if (keyMode != null && TextUtils.isEmpty(cleanString3)) {
            final JobResult outcome = this.client.twidCrypto.worker.runAndWait(null, new TwidBrowserClient$41$1(this), 0);
            if (outcome.error != null) {
                this.deliver(outcome.error);
                return;
            }
            if (TextUtils.isEmpty((CharSequence) outcome.value)) {
                this.deliver(ErrorCode2.ERROR);
                return;
            }
            cleanString3 = (String) outcome.value;
        }
        if (this.client.webInfo.deviceBound) {
            final ErrorCode2 checkPhonePermission = this.client.checkPhonePermission();
            if (checkPhonePermission != ErrorCode2.OK) {
                this.deliver(checkPhonePermission);
                return;
            }
        }
        final Result<?> result = this.client.certManager.makeCsr(this.client.webInfo.id, this.keyBits, cleanString, cleanString2, cleanString3, keyMode, this.client.webInfo.deviceBound, parse.errLimit, parse.eraseKey, parse.csrCn, parse.certName);
        TwidBrowserClient.LOG.info("make MyWeb csr Complete");
        switch (result.status) {
            case OK: {
                this.deliver(JsonRequestBuilder.newCsrBuilder().setCsr((String) result.value));
                return;
            }
            case GEN_KEY: {
                this.deliver(ErrorCode2.GEN_KEY_ERROR);
                return;
            }
            case STORE_KEY: {
                this.deliver(ErrorCode2.STORE_KEY_ERROR);
                return;
            }
            case PERMISSION: {
                this.deliver(ErrorCode2.PHONE_PERMISSION_NOT_GRANTED);
                return;
            }
            default: {
                this.deliver(ErrorCode2.ERROR);
                return;
            }
        }
    }
}
