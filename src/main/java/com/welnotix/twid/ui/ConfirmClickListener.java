/*
 * Handles the confirm button of a message dialog by consuming the shared flag, dismissing, then
 * calling the dismiss listener directly. Because the flag is set first, the dialog's own
 * DismissOnceListener finds it consumed and does not call the listener a second time.
 */
package com.welnotix.twid.ui;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final DialogHelper.ClickedFlag flag;
    final DialogInterface.OnDismissListener dismissListener;

    ConfirmClickListener(DialogHelper.ClickedFlag flag, DialogInterface.OnDismissListener dismissListener) {
        this.flag = flag;
        this.dismissListener = dismissListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!flag.consumed) {
            flag.consumed = true;
            dialog.dismiss();
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }
    }
}
