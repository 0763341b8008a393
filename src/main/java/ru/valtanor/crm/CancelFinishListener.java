/*
 * Finishes the owning ConnectionActivity when its dialog is cancelled rather than answered with a
 * button, so the screen closes too.
 */
package ru.valtanor.crm;

import android.content.DialogInterface;

public final class CancelFinishListener implements DialogInterface.OnCancelListener {
    public final ConnectionActivity activity;

    public CancelFinishListener(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
