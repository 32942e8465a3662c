/*
 * Job that asks the user for a new certificate password. run shows the set-password layout dialog
 * backed by a SetPasswordDialog, and adds it to the client's dialogs list. The callback then
 * receives the password, or null on cancel.
 */
package com.welnotix.twid.client;

import com.welnotix.common.concurrent.Callback;
import com.welnotix.common.concurrent.Job;
import com.welnotix.twid.core.R;
import com.welnotix.twid.ui.DialogHelper;

final class SetPasswordJob implements Job
{
    final MakeCsrTask parent;
    
    SetPasswordJob(final MakeCsrTask parent) {
        this.parent = parent;
    }
    
    /**
     * Can be called again by SetPasswordDialog, so each re-prompt adds another dialog to the list.
     */
    public final void promptSetPassword(final Callback<String> callback) {
        this.parent.client.dialogs.add(DialogHelper.showLayoutDialog(this.parent.client.context, this.parent.client.context.getString(R.string.twid_title_dialog_pwd_set_cert), R.layout.twid_dialog_custom_pwd_set, new SetPasswordDialog(this, callback)));
    }
    
    @Override
    public final void run(final Object o, final Callback callback) {
        this.promptSetPassword(callback);
    }
}
