/*
 * Handles both buttons of a custom dialog: the first click marks the shared flag consumed,
 * dismisses the dialog and forwards the button code to the callback. Setting the flag before
 * dismissing stops CancelDismissListener from also reporting that close as neutral.
 */
package com.welnotix.twid.ui;

import android.content.DialogInterface;

final class ButtonClickListener implements DialogInterface.OnClickListener {
    final DialogHelper.ClickedFlag flag;
    final DialogInterface.OnClickListener clickListener;

    ButtonClickListener(DialogHelper.ClickedFlag flag, DialogInterface.OnClickListener clickListener) {
        this.flag = flag;
        this.clickListener = clickListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!flag.consumed) {
            flag.consumed = true;
            dialog.dismiss();
            if (clickListener != null) {
                clickListener.onClick(dialog, which);
            }
        }
    }
}
