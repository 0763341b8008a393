/*
 * Forwards a widget tap's link to ConnectionActivity and finishes without showing any UI. Empty
 * links, and a repeat of the last forwarded URL within 1200 ms, are dropped. Only HTTPS to one
 * fixed host on the default port without user info is forwarded, and only forwarded taps update
 * the guard.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

public final class WidgetActionActivity extends Activity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent() == null ? null : getIntent().getData();
		String url = uri == null ? "" : uri.toString();
		long now = System.currentTimeMillis();
		SharedPreferences guard =
				getSharedPreferences("vo_widget_action_guard", MODE_PRIVATE);
		String previousUrl = guard.getString("url", "");
		long previousAt = guard.getLong("at", 0);
		// The now - previousAt >= 0 test means a clock set backwards does not suppress a tap as a
		// repeat.
		if (!(url == null || url.isEmpty()
				|| (url.equals(previousUrl) && now - previousAt >= 0
					&& now - previousAt < 1200))) {
			boolean allowed = uri != null && "https".equalsIgnoreCase(uri.getScheme())
				&& "portal.example".equalsIgnoreCase(uri.getHost())
				&& uri.getUserInfo() == null
				&& (uri.getPort() == -1 || uri.getPort() == 443);
			if (allowed) {
				guard.edit().putString("url", url).putLong("at", now).apply();
				startActivity(new Intent(this, ConnectionActivity.class)
					.setAction(Intent.ACTION_VIEW)
					.setData(uri)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		}
		finish();
	}
}
