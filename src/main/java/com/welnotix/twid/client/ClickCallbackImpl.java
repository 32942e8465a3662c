/*
 * Passes a dialog button press to a waiting callback after hiding the soft keyboard for the
 * dialog's view. The positive button completes the callback with true, and every other button
 * completes it with null. A receiver therefore sees a non-null value only on confirmation.
 */
package com.welnotix.twid.client;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.welnotix.common.concurrent.Callback;
import com.welnotix.twid.ui.DialogHelper;
import com.welnotix.twid.ui.KeyboardUtil;

final class ClickCallbackImpl extends DialogHelper.ClickCallback {
    final TwidBrowserClient client;
    final Context context;
    final Callback callback;

    ClickCallbackImpl(TwidBrowserClient client, Context context, Callback callback) {
        this.client = client;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onButtonClick(int which, View hiddenParentView) {
        KeyboardUtil.hideKeyboard(context, hiddenParentView);
        Callback resultCallback;
        Boolean result;
        if (which == DialogInterface.BUTTON_POSITIVE) {
            resultCallback = callback;
            result = true;
        } else {
            resultCallback = callback;
            result = null;
        }
        resultCallback.complete(result);
    }
}
