/*
 * Calls the supplied dismiss listener the first time a message dialog closes, unless the confirm
 * button has already done so. Since ConfirmClickListener sets the shared flag before dismissing, a
 * confirm press and the dismiss that follows it produce one call, not two.
 */
package com.welnotix.twid.ui;

import android.content.DialogInterface;

final class DismissOnceListener implements DialogInterface.OnDismissListener {
    final DialogHelper.ClickedFlag flag;
    final DialogInterface.OnDismissListener dismissListener;

    DismissOnceListener(DialogHelper.ClickedFlag flag, DialogInterface.OnDismissListener dismissListener) {
        this.flag = flag;
        this.dismissListener = dismissListener;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (!flag.consumed) {
            flag.consumed = true;
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }
    }
}
