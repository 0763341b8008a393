/*
 * Maps user roles to up to three launcher shortcuts and publishes them as dynamic shortcuts.
 * saveRoleShortcuts normalizes the role, parses a comma-separated request with parseItems, falls
 * back to the role's default list when nothing valid was asked for, stores role and items in
 * private preferences, then calls publishShortcuts. publishShortcuts turns each known key into an
 * explicit VIEW intent for ConnectionActivity whose link carries source, app version and either a
 * wopen parameter or a fragment. The lookup tables are built once in the static initializer and
 * wrapped as unmodifiable.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import compat.ShortcutApis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class RoleShortcuts {
	private static final String PREFS_NAME = "vo_role_shortcuts";
	private static final String KEY_ROLE = "role";
	private static final String KEY_ITEMS = "items";
	private static final String ROLE_CHIEF = "chief";
	private static final String ROLE_ADMIN = "admin";
	private static final String ROLE_REGIONAL = "regional";
	private static final String ROLE_EMPLOYEE = "employee";
	/**
	 * Default keys per role, used only when the request yields no valid key.
	 */
	public static final Map<String, List<String>> ROLE_ITEMS;
	public static final Set<String> ROLES;
	/**
	 * Keyed by the normalized item id that parseItems produces.
	 */
	public static final Map<String, ShortcutSpec> SHORTCUTS;
	/**
	 * Cap shared by parseItems and publishShortcuts.
	 */
	private static final int MAX_ITEMS = 3;

	/**
	 * Returns at once below API 25, where ShortcutManager is unavailable; the suppression covers
	 * the versionCode read on older versions.
	 */
	@SuppressWarnings("deprecation")
	public static void publishShortcuts(Activity activity, List<String> requestedItems) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
		if (shortcutManager == null) {
			return;
		}
		// At most three, and one below the launcher's per-activity limit.
		int max = Math.min(MAX_ITEMS, Math.max(0, shortcutManager.getMaxShortcutCountPerActivity() - 1));
		// Example: a launcher limit of 2 gives max = min(3, 1) = 1; a limit of 0 or 1 gives 0, so
		// nothing is added and an empty list is still passed to setDynamicShortcuts.
		ArrayList<ShortcutInfo> infos = new ArrayList<ShortcutInfo>();
		for (String key : requestedItems) {
			if (infos.size() >= max) {
				break;
			}
			// Skipped keys, including unknown ones at the lookup below, do not count toward max.
			if ("today".equals(key)) {
				continue;
			}
			ShortcutSpec spec = SHORTCUTS.get(key);
			if (spec == null) {
				continue;
			}
			// Read once per shortcut; a failed lookup leaves 0 so the link is still built.
			long appVersion = 0L;
			try {
				PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				// getLongVersionCode exists from API 28; older versions use the int field.
				appVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					? packageInfo.getLongVersionCode()
					: packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException ignored) {
				appVersion = 0L;
			}
			Uri.Builder linkBuilder = new Uri.Builder()
				.scheme("https")
				.authority("portal.example")
				.path("/")
				.appendQueryParameter("source", "shortcut")
				.appendQueryParameter("appv", String.valueOf(appVersion));
			// In the table below each spec sets either wopen or fragment, so the target page is
			// picked by one of the two.
			if (spec.wopen != null) {
				linkBuilder.appendQueryParameter("wopen", spec.wopen);
			}
			if (spec.fragment != null) {
				linkBuilder.fragment(spec.fragment);
			}
			Uri link = linkBuilder.build();
			Intent intent = new Intent(Intent.ACTION_VIEW, link);
			// setClass makes the intent explicit, so the link opens in ConnectionActivity instead
			// of being resolved by the system.
			intent.setClass(activity, ConnectionActivity.class);
			ShortcutApis.ensureAvailable();
			// Ids get a role_ prefix; rank is the position among shortcuts actually added, not in
			// requestedItems.
			ShortcutInfo info = ShortcutApis.newBuilder(activity, "role_".concat(spec.id))
				.setShortLabel(activity.getString(spec.shortLabelRes))
				.setLongLabel(activity.getString(spec.longLabelRes))
				.setIcon(Icon.createWithResource(activity, spec.iconRes))
				.setIntent(intent)
				.setRank(infos.size())
				.build();
			infos.add(info);
		}
		// Rejections from the shortcut service are ignored, so preferences the caller already
		// saved stay written.
		try {
			ShortcutApis.setDynamicShortcuts(shortcutManager, infos);
		} catch (IllegalArgumentException | IllegalStateException ignored) {
		}
	}

	/**
	 * Each token is trimmed, lower-cased and has hyphens turned into underscores; only known keys
	 * are kept, in first-seen order without duplicates. Example: " Addon-Sale,
	 * check,check,dir,tasks" gives [addon_sale, check, dir]; null gives an empty list.
	 */
	public static ArrayList<String> parseItems(String csv) {
		LinkedHashSet<String> items = new LinkedHashSet<String>();
		if (csv == null) {
			return new ArrayList<String>();
		}
		for (String raw : csv.split(",")) {
			String id = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
			if (SHORTCUTS.containsKey(id)) {
				items.add(id);
			}
			// Checked after every token, so reading stops as soon as three distinct keys are
			// collected.
			if (items.size() >= MAX_ITEMS) {
				break;
			}
		}
		return new ArrayList<String>(items);
	}

	public static void saveRoleShortcuts(Activity activity, String role, String requestedShortcutsCsv) {
		// A null or unknown role returns before anything is saved or published.
		String normalizedRole = role == null ? null : role.trim().toLowerCase(Locale.ROOT);
		if (normalizedRole == null || !ROLES.contains(normalizedRole)) {
			return;
		}
		List<String> items = parseItems(requestedShortcutsCsv);
		// A partly valid request is used as it stands; the defaults apply only when nothing
		// survived parsing.
		if (items.isEmpty()) {
			items = ROLE_ITEMS.get(normalizedRole);
		}
		if (items == null || items.isEmpty()) {
			return;
		}
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Role and items go through one editor and are applied asynchronously; items are stored as
		// a comma list that parseItems can read back.
		SharedPreferences.Editor editor = prefs.edit().putString(KEY_ROLE, normalizedRole);
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(item);
		}
		editor.putString(KEY_ITEMS, sb.toString()).apply();
		publishShortcuts(activity, items);
	}

	static {
		LinkedHashMap<String, ShortcutSpec> shortcuts = new LinkedHashMap<String, ShortcutSpec>();
		// Map keys must equal the normalized form from parseItems, which is why addon_sale uses an
		// underscore while its fragment keeps the hyphen.
		shortcuts.put("dir", new ShortcutSpec("dir", R.string.shortcut_dir_short, R.string.shortcut_dir_long, R.drawable.ic_shortcut_dashboard, "dir", null));
		shortcuts.put("regional", new ShortcutSpec("regional", R.string.shortcut_regional_short, R.string.shortcut_regional_long, R.drawable.ic_shortcut_dashboard, "regional", null));
		shortcuts.put("summary", new ShortcutSpec("summary", R.string.shortcut_summary_short, R.string.shortcut_summary_long, R.drawable.ic_shortcut_section, "summary", null));
		shortcuts.put("city", new ShortcutSpec("city", R.string.shortcut_city_short, R.string.shortcut_city_long, R.drawable.ic_shortcut_section, "home", null));
		shortcuts.put("tasks", new ShortcutSpec("tasks", R.string.shortcut_tasks_short, R.string.shortcut_tasks_long, R.drawable.ic_shortcut_tasks, "tasks", null));
		shortcuts.put("shifts", new ShortcutSpec("shifts", R.string.shortcut_shifts_short, R.string.shortcut_shifts_long, R.drawable.ic_shortcut_tasks, "shifts", null));
		shortcuts.put("academy", new ShortcutSpec("academy", R.string.shortcut_academy_short, R.string.shortcut_academy_long, R.drawable.ic_shortcut_section, "academy", null));
		shortcuts.put("approvals", new ShortcutSpec("approvals", R.string.shortcut_approvals_short, R.string.shortcut_approvals_long, R.drawable.ic_shortcut_section, "approvals", null));
		shortcuts.put("expense", new ShortcutSpec("expense", R.string.shortcut_expense_short, R.string.shortcut_expense_long, R.drawable.ic_shortcut_expense, null, "expense"));
		shortcuts.put("check", new ShortcutSpec("check", R.string.shortcut_check_short, R.string.shortcut_check_long, R.drawable.ic_shortcut_tasks, null, "check"));
		shortcuts.put("addon_sale", new ShortcutSpec("addon_sale", R.string.shortcut_addon_sale_short, R.string.shortcut_addon_sale_long, R.drawable.ic_shortcut_expense, null, "addon-sale"));
		SHORTCUTS = Collections.unmodifiableMap(shortcuts);

		LinkedHashMap<String, List<String>> roleItems = new LinkedHashMap<String, List<String>>();
		// Each default list holds exactly three keys, all present in SHORTCUTS, so the fallback
		// fills the cap.
		roleItems.put(ROLE_CHIEF, Arrays.asList("dir", "approvals", "tasks"));
		roleItems.put(ROLE_REGIONAL, Arrays.asList("regional", "tasks", "shifts"));
		roleItems.put(ROLE_ADMIN, Arrays.asList("city", "tasks", "expense"));
		roleItems.put(ROLE_EMPLOYEE, Arrays.asList("check", "shifts", "academy"));
		ROLE_ITEMS = Collections.unmodifiableMap(roleItems);

		// Same four roles as ROLE_ITEMS; saveRoleShortcuts checks membership here before looking
		// up defaults.
		ROLES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(ROLE_CHIEF, ROLE_ADMIN, ROLE_REGIONAL, ROLE_EMPLOYEE)));
	}
}
