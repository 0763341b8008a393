/*
 * Handles ConnectionActivity buttons by action code, and for any other code asks for confirmation
 * before disconnecting a widget in WidgetConfigActivity. Codes 0 to 3 cast the stored activity to
 * ConnectionActivity, while the default casts it to WidgetConfigActivity. Each code must therefore
 * be built with the matching screen.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public final class ConnectionButtonListener implements View.OnClickListener {
    public final Activity activity; // диалог отключения виджета достаёт активность через этот listener
    public final int action; // 0=retry(ConnectionActivity) 1=primaryRoute 2=yandexRoute 3=clearOfflineActions default=disconnectWidget

    public ConnectionButtonListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        switch (action) {
            case 0: {
                final ConnectionActivity cActivity = (ConnectionActivity) activity;
                // Сбрасываем режим ссылки из intent перед повторной попыткой.
                if (cActivity.connectionUrlMode) {
                    cActivity.connectionUrlMode = false;
                    // Clearing the data and setting the action back to MAIN means the retry starts
                    // from a plain launch intent instead of the link.
                    cActivity.getIntent().setData(null).setAction(Intent.ACTION_MAIN);
                }
                // All three buttons are disabled and the status shows loading before
                // startDefaultRoute, which blocks repeat presses during the attempt; nothing in
                // this listener enables them again.
                cActivity.primaryButton.setEnabled(false);
                cActivity.secondaryButton.setEnabled(false);
                cActivity.tertiaryButton.setEnabled(false);
                cActivity.statusText.setText(R.string.connection_shell_loading);
                cActivity.startDefaultRoute();
                break;
            }
            case 1:
                ((ConnectionActivity) activity).startRoute(ConnectionRoute.PRIMARY, false);
                break;
            case 2:
                ((ConnectionActivity) activity).startRoute(ConnectionRoute.YANDEX, false);
                break;
            case 3: {
                final ConnectionActivity cActivity = (ConnectionActivity) activity;
                // The pending key is removed from the offline actions preferences in one step,
                // rather than one entry by id as DialogActionListener code 0 does.
                cActivity.getSharedPreferences("vo_offline_actions", Context.MODE_PRIVATE)
                        .edit().remove("pending").apply();
                // Убираем ссылку из текущего intent.
                Intent intent = cActivity.getIntent();
                if (intent != null) {
                    intent.setData(null);
                    intent.setAction(Intent.ACTION_MAIN);
                }
                cActivity.showOfflineState();
                break;
            }
            default:
                // Явное подтверждение перед удалением виджета.
                new AlertDialog.Builder((WidgetConfigActivity) activity)
                        .setTitle(R.string.widget_disconnect_title)
                        .setMessage(R.string.widget_disconnect_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.widget_disconnect_confirm,
                                new ChoiceDialogListener(2, this))
                        .show();
                break;
        }
    }
}
