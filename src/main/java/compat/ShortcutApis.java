/*
 * The launcher-shortcut calls RoleShortcuts makes: a check that the platform has them (API 25), a
 * ShortcutInfo builder for an id, and replacing the app's dynamic shortcuts.
 */
package compat;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import java.util.List;

public final class ShortcutApis {
    private ShortcutApis() {
    }

    /**
     * ShortcutManager and ShortcutInfo exist from API 25; throws below it.
     */
    public static void ensureAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            throw new UnsupportedOperationException("launcher shortcuts need API 25");
        }
    }

    public static ShortcutInfo.Builder newBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    /**
     * Replaces all dynamic shortcuts with infos; an empty list removes them all.
     */
    public static boolean setDynamicShortcuts(ShortcutManager shortcutManager, List<ShortcutInfo> infos) {
        return shortcutManager.setDynamicShortcuts(infos);
    }
}
