/*
 * Handles the configuration screen's save button. It checks the chosen account and stores the
 * widget's type and account under keys suffixed with its id. It then redraws widgets, starts a
 * background fetch, checks periodic scheduling and returns RESULT_OK with the widget id.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioGroup;

/** Обработчик кнопки «Сохранить» на config-экране. */
public final class SaveConfigClickListener implements View.OnClickListener {
    public final WidgetConfigActivity activity;
    public final RadioGroup typeGroup;
    public SaveConfigClickListener(
            WidgetConfigActivity activity, RadioGroup typeGroup) {
        this.activity = activity;
        this.typeGroup = typeGroup;
    }
    @Override
    public final void onClick(View v) {
        WidgetConfigActivity a = activity;
        int accountPos = a.accountSpinner.getSelectedItemPosition();
        // If the selection is out of range or the account has since left the token map, the
        // account list is rebuilt and the screen stays open.
        if (accountPos < 0
                || accountPos >= a.accountKeys.size()
                || !Widgets.accountTokens(a).containsKey(a.accountKeys.get(accountPos))) {
            a.populateAccounts();
            return;
        }
        int id = typeGroup.getCheckedRadioButtonId();
        // No selection or an unmatched button falls back to "cash".
        String type = id == R.id.config_type_city
                ? "city"
                : id == R.id.config_type_interviews
                        ? "interviews"
                        : id == R.id.config_type_exits
                                ? "exits"
                                : id == R.id.config_type_plan
                                        ? "plan"
                                        : id == R.id.config_type_my
                                                ? "my"
                                                : id == R.id.config_type_attention
                                                        ? "attention"
                                                        : "cash";
        // Keys such as type.42 and account.42 tie these settings to widget id 42.
        SharedPreferences.Editor edit = Widgets.prefs(a).edit().putString("type." + a.appWidgetId, type);
        edit.putString("account." + a.appWidgetId, a.accountKeys.get(accountPos));
        edit.apply();
        Widgets.updateAll(a);
        // With a null callback the fetch runs in the background and widgets redraw when it ends.
        FetchNow.fetchAsync(a, null);
        // Новый сетевой виджет может потребовать периодической загрузки.
        FetchWorker.ensurePeriodic(a);
        Intent result = new Intent().putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, a.appWidgetId);
        // Returning RESULT_OK with the id confirms the placement to the host.
        a.setResult(Activity.RESULT_OK, result);
        a.finish();
    }
}
