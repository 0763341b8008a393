/*
 * Handles a dialog button press by action code. Code 0 stores EMBEDDED as the shell mode and
 * reruns launch handling. Code 1 swaps the screen for the shell choice activity. Any other code
 * disconnects the widget being configured. For that default branch the target is a
 * ConnectionButtonListener, and the WidgetConfigActivity is read from its activity field.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int action; // ConnectionActivity: 0=switchEmbedded 1=openChoice; Widget: default=removeWidget(activity,appId)

    public ChoiceDialogListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            default: {
                final WidgetConfigActivity wcActivity = (WidgetConfigActivity) ((ConnectionButtonListener) target).activity;
                Widgets.disconnectWidget(wcActivity, wcActivity.appWidgetId);
                Widgets.updateAll(wcActivity);
                // Reports RESULT_OK with the widget id before finishing, so the caller of the
                // configuration screen knows which widget the result belongs to.
                wcActivity.setResult(Activity.RESULT_OK,
                        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                wcActivity.appWidgetId));
                wcActivity.finish();
                break;
            }
            case 0: {
                final ConnectionActivity cActivity = (ConnectionActivity) target;
                cActivity.getSharedPreferences("vo_shell_mode", Context.MODE_PRIVATE)
                        .edit().putString("mode", "EMBEDDED").apply();
                // apply updates the in-memory preferences at once, so handleLaunchIntent, called
                // afterwards, can already read EMBEDDED even before the write reaches disk.
                cActivity.dialogShown = false;
                cActivity.handleLaunchIntent();
                break;
            }
            case 1: {
                final ConnectionActivity cActivity = (ConnectionActivity) target;
                cActivity.startActivity(new Intent(cActivity, ShellChoiceActivity.class));
                cActivity.finish();
                break;
            }
        }
    }
}
