/*
 * API 29's settings for the system bars: the system draws no contrast scrim behind the navigation
 * bar or the status bar, so the activity's dark background shows there as painted.
 */
package compat;

import android.view.Window;

public final class WindowApi29 {
    private WindowApi29() {
    }

    public static void configureNavigationBar(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    public static void configureStatusBar(Window window) {
        window.setStatusBarContrastEnforced(false);
    }
}
