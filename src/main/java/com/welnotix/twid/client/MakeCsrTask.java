/*
 * Task that validates the request, settles the key password, then asks AppCatalog for a new key
 * and its CSR and delivers the CSR text. Checks run in this order: required inputs, options JSON,
 * com number, key size, then the password prompt and phone permission. An invalid request
 * therefore fails before the user is asked for anything. Each enrolment status maps to its own
 * ErrorCode2, and ERROR covers the rest.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.common.concurrent.JobResult;
import com.welnotix.twid.state.KeyMode;
import com.welnotix.twid.cert.Result;

import org.json.JSONException;

final class MakeCsrTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String commonName;
    final int keyBits;
    final int keyModeCode;
    final String options;
    final String password;
    final String webCom;
    
    MakeCsrTask(final TwidBrowserClient client, final TwidCrypto twidCrypto, final TwidCrypto.ResultHandler resultHandler, final int keyBits, final String webCom, final String commonName, final String password, final int keyModeCode, final String options) {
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
        // A null key mode means the key has no password: the sent password is dropped and no
        // prompt is shown.
        final KeyMode keyMode = TwidBrowserClient.toPinSaveMode(this.keyModeCode);
        final String cleanWebCom = TwidBrowserClient.cleanString(this.webCom);
        final String cleanCommonName = TwidBrowserClient.cleanString(this.commonName);
        String cleanPassword;
        if (keyMode != null) {
            cleanPassword = TwidBrowserClient.cleanString(this.password);
        }
        else {
            cleanPassword = null;
        }
        final String cleanOptions = TwidBrowserClient.cleanString(this.options);
        // A keyBits of 0 counts as missing, like an empty com number or common name.
        if (TextUtils.isEmpty(cleanWebCom) || TextUtils.isEmpty(cleanCommonName) || this.keyBits == 0) {
            this.deliver(ErrorCode2.INVALID_PARAM);
            return;
        }
        BindingStatus parsedOptions;
        // Options are optional; without them a default BindingStatus supplies the last four
        // makeCsr arguments.
        if (!TextUtils.isEmpty(cleanOptions)) {
            try {
                parsedOptions = BindingStatus.parse(cleanOptions);
            }
            catch (JSONException ex) {
                TwidBrowserClient.LOG.info("MakeCsr options parsing error", ex);
                this.deliver(ErrorCode2.INVALID_PARAM);
                return;
            }
        }
        else {
            parsedOptions = new BindingStatus();
        }
        if (!this.client.webInfo.comNo.equals(cleanWebCom)) {
            this.deliver(ErrorCode2.UNAUTHORIZED_WEBCOM);
            return;
        }
        // Key size must be a multiple of 1024: 2048 passes, while 3000 leaves 952 and is refused.
        if (this.keyBits % 1024 != 0) {
            this.deliver(ErrorCode2.INVALID_KEY_BITS);
            return;
        }
        // With a key mode set and no password sent, SetPasswordJob asks for one. An error is
        // delivered as is, and an empty answer gives ERROR.
        if (keyMode != null && TextUtils.isEmpty(cleanPassword)) {
            final JobResult outcome = this.client.twidCrypto.worker.runAndWait(null, new SetPasswordJob(this), 0);
            if (outcome.error != null) {
                this.deliver(outcome.error);
                return;
            }
            if (TextUtils.isEmpty((CharSequence) outcome.value)) {
                this.deliver(ErrorCode2.ERROR);
                return;
            }
            cleanPassword = (String) outcome.value;
        }
        // Only a device-bound web needs phone permission before the key is made.
        if (this.client.webInfo.deviceBound) {
            final ErrorCode2 permission = this.client.checkPhonePermission();
            if (permission != ErrorCode2.OK) {
                this.deliver(permission);
                return;
            }
        }
        // The web id is the serial argument and the password is the pin. errLimit, eraseKey, csrCn
        // and certName fill validDays, isRenew, altName and ou in that order.
        final Result<?> result = this.client.appCatalog.makeCsr(this.client.webInfo.id, this.keyBits, cleanWebCom, cleanCommonName, cleanPassword, keyMode, this.client.webInfo.deviceBound, parsedOptions.errLimit, parsedOptions.eraseKey, parsedOptions.csrCn, parsedOptions.certName);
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
            // Every other status, such as LOAD_KEY or the certificate stages, gives ERROR.
            default: {
                this.deliver(ErrorCode2.ERROR);
                return;
            }
        }
    }
}
