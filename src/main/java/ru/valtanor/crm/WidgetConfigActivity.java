/*
 * Configures a newly placed home-screen widget: it binds the widget id, lets the user pick an
 * account, and offers a content type only for the universal widget. The result is preset to
 * cancelled, so leaving without saving discards the widget; save and connect actions are handled
 * by listener objects given this activity. The account list is rebuilt on every resume, and
 * pendingAccountKey carries the chosen key across instance-state restores.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Map;

public class WidgetConfigActivity extends Activity {
	public static final int DEFAULT_WIDGET_ID = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launch extras carry an id; without a valid id the
	 * screen closes immediately.
	 */
	public int appWidgetId = DEFAULT_WIDGET_ID;
	/**
	 * Parallel to the spinner labels: spinner position i is accountKeys[i], except the demo label
	 * shown when no accounts exist, which has no key.
	 */
	public final ArrayList<String> accountKeys = new ArrayList<String>();

	public Spinner accountSpinner;
	public String pendingAccountKey;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launch = getIntent();
		Bundle extras = launch == null ? null : getIntent().getExtras();
		if (extras != null)
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		// The cancelled result carrying the id is set first, so any exit before save tells the
		// host to drop the widget.
		setResult(RESULT_CANCELED, new Intent()
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		setContentView(R.layout.crm_widget_config);
		ShellUrls.applyEdgeInsets(this);
		RadioGroup type = findViewById(R.id.config_type);
		accountSpinner = findViewById(R.id.config_account);
		pendingAccountKey = savedInstanceState == null
				? null : savedInstanceState.getString("selectedWidgetAccount");
		View connect = findViewById(R.id.config_connect);
		findViewById(R.id.config_save).setOnClickListener(new SaveConfigClickListener(this, type));
		findViewById(R.id.config_connect_missing).setOnClickListener(
				new ActivityClickListener(this, 1));
		connect.setOnClickListener(new ConnectionButtonListener(this, 4));
		AppWidgetProviderInfo providerInfo =
				AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
		ComponentName provider = providerInfo == null ? null : providerInfo.provider;
		// Выбор типа доступен только для универсального виджета.
		if (provider == null || !UniversalWidgetProvider.class.getName()
				.equals(provider.getClassName())) {
			type.setVisibility(View.GONE);
			findViewById(R.id.config_type_title).setVisibility(View.GONE);
		}
		// Stored type key for this widget, defaulting to "cash"; an unrecognised value also ends
		// up on the cash button.
		String initial = Widgets.prefs(this).getString("type." + appWidgetId, "cash");
		if ("city".equals(initial)) type.check(R.id.config_type_city);
		else if ("interviews".equals(initial)) type.check(R.id.config_type_interviews);
		else if ("exits".equals(initial)) type.check(R.id.config_type_exits);
		else if ("plan".equals(initial)) type.check(R.id.config_type_plan);
		else if ("my".equals(initial)) type.check(R.id.config_type_my);
		else if ("attention".equals(initial)) type.check(R.id.config_type_attention);
		else type.check(R.id.config_type_cash);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the account key rather than the position, because populateAccounts rebuilds the
		// list and positions can shift.
		int selected = accountSpinner == null ? -1 : accountSpinner.getSelectedItemPosition();
		if (selected >= 0 && selected < accountKeys.size()) {
			outState.putString("selectedWidgetAccount", accountKeys.get(selected));
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// accountSpinner stays null when onCreate returned early for an invalid id.
		if (accountSpinner != null) populateAccounts();
	}

	/**
	 * Picks the key to keep in this order: one restored from saved state, then the current spinner
	 * item, then the account already bound to the widget. After the rebuild the key is reselected
	 * if it is still present. With no accounts the demo label is shown, save is disabled and the
	 * connect-missing button appears; the connect button shows only when the kept key was found.
	 */
	public final void populateAccounts() {
		int selected = accountSpinner.getSelectedItemPosition();
		String selectedKey = pendingAccountKey != null ? pendingAccountKey : selected >= 0 && selected < accountKeys.size()
				? accountKeys.get(selected) : Widgets.accountKeyForWidget(this, appWidgetId);
		pendingAccountKey = null;
		accountKeys.clear();
		ArrayList<String> labels = new ArrayList<>();
		for (Map.Entry<String, String> entry : Widgets.accountLabels(this).entrySet()) {
			accountKeys.add(entry.getKey());
			labels.add(entry.getValue());
		}
		if (labels.isEmpty()) labels.add(getString(R.string.widget_demo));
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				R.layout.crm_widget_spinner_item, labels);
		adapter.setDropDownViewResource(R.layout.crm_widget_spinner_dropdown);
		accountSpinner.setAdapter(adapter);
		int restore = accountKeys.indexOf(selectedKey);
		if (restore >= 0) accountSpinner.setSelection(restore);
		findViewById(R.id.config_save).setEnabled(!accountKeys.isEmpty());
		findViewById(R.id.config_connect_missing).setVisibility(accountKeys.isEmpty()
				? View.VISIBLE : View.GONE);
		findViewById(R.id.config_connect).setVisibility(restore >= 0
				? View.VISIBLE : View.GONE);
	}

}
