/*
 * Window controller for API 26 to 29. G() clears the light status bar flag as from API 23, and F()
 * clears the light navigation bar flag, so both bars show light icons on the dark background.
 */
package compat;

import android.view.View;
import android.view.Window;

public final class WindowControllerApi26 extends WindowControllerApi23 {
    public WindowControllerApi26(Window window) {
        super(window);
    }

    @Override
    public void F() {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
