/*
 * Reports a dialog closed other than by a button to the callback as BUTTON_NEUTRAL. It fires only
 * when no button has already consumed the shared flag, so each dialog yields at most one callback.
 */
package com.welnotix.twid.ui;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnDismissListener {
    final DialogHelper.ClickedFlag flag;
    final DialogInterface.OnClickListener clickListener;

    CancelDismissListener(DialogHelper.ClickedFlag flag, DialogInterface.OnClickListener clickListener) {
        this.flag = flag;
        this.clickListener = clickListener;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (!flag.consumed) {
            flag.consumed = true;
            if (clickListener != null) {
                clickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
            }
        }
    }
}
