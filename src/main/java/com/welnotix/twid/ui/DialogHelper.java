/*
 * Builds and shows alert dialogs that each report their outcome once. Message dialogs pair a
 * ConfirmClickListener on the confirm button with a DismissOnceListener on the dialog, both
 * sharing one ClickedFlag, so the dismiss listener runs once whichever way the dialog closes.
 * Custom-view dialogs pair ButtonClickListener on both buttons with CancelDismissListener on the
 * same kind of flag, so the callback gets the pressed button or, failing that, BUTTON_NEUTRAL.
 * Each public method returns the dialog already shown.
 */
package com.welnotix.twid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.welnotix.twid.core.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogHelper {
    private static final Logger LOG = LoggerFactory.getLogger(DialogHelper.class);

    private DialogHelper() {
    }

    public static DialogInterface showAlert(Context context, int titleId, int msgId) {
        return showDialog(context, context.getString(titleId), context.getString(msgId), null);
    }

    public static DialogInterface showWarning(Context context, String msg) {
        return showDialog(context, context.getString(R.string.twid_alert_title_warn), msg, null);
    }

    public static DialogInterface showWarningWithDismiss(Context context, String msg, DialogInterface.OnDismissListener dismissListener) {
        return showDialog(context, context.getString(R.string.twid_alert_title_warn), msg, dismissListener);
    }

    public static DialogInterface showLayoutDialog(Context context, String title, int layoutResId, ClickCallback listener) {
        String negText = context.getString(R.string.twid_btn_cancel);
        String posText = context.getString(R.string.twid_btn_confirm);
        // Inflating with a null parent means the layout's root layout_ attributes are not applied.
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        return showCustomDialog(context, title, view, negText, posText, listener);
    }

    private static DialogInterface showDialog(Context context, String title, String msg, DialogInterface.OnDismissListener dismissListener) {
        String posText = context.getString(R.string.twid_btn_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        // A new flag per dialog; one flag shared by two dialogs would let a click in one suppress
        // the other's callback.
        ClickedFlag flag = new ClickedFlag();

        builder.setPositiveButton(posText, new ConfirmClickListener(flag, dismissListener));

        AlertDialog dialog = builder.create();
        // Placed on the dialog itself, this listener covers closes that bypass the confirm button.
        dialog.setOnDismissListener(new DismissOnceListener(flag, dismissListener));
        dialog.show();

        return dialog;
    }

    public static DialogInterface showCustomDialog(Context context, String title, View view, String negText, String posText, ClickCallback listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        if (listener != null) {
            // Hands the callback the inflated view so onButtonClick can read its fields; a
            // ClickCallback reused for two dialogs ends up holding the later view.
            listener.view = view;
        }

        builder.setTitle(title);
        ClickedFlag flag = new ClickedFlag();
        ButtonClickListener mainListener = new ButtonClickListener(flag, listener);
        builder.setPositiveButton(posText, mainListener);
        // One listener serves both buttons, and the callback tells them apart by which,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        builder.setNegativeButton(negText, mainListener);

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new CancelDismissListener(flag, listener));
        dialog.show();

        return dialog;
    }

    public static abstract class ClickCallback implements DialogInterface.OnClickListener {
        View view;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Passes along the view set by showCustomDialog, or null if this callback was never
            // given to it.
            onButtonClick(which, view);
        }

        public abstract void onButtonClick(int which, View dialogView);
    }

    // Shared between a dialog's listeners so the callback runs only once.
    static final class ClickedFlag {
        /**
         * Starts false; whichever listener sees false first sets it true and is the only one to
         * run the callback.
         */
        boolean consumed = false;
    }
}
