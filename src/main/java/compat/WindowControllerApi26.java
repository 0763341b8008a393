/*
 * Window controller for API 26 to 29. clearLightStatusBars clears the light status bar flag as from
 * API 23, and clearLightNavigationBars clears the light navigation bar flag, so both bars show
 * light icons on the dark background.
 */
package compat;

import android.view.View;
import android.view.Window;

public final class WindowControllerApi26 extends WindowControllerApi23 {
    public WindowControllerApi26(Window window) {
        super(window);
    }

    @Override
    public void clearLightNavigationBars() {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
