/*
 * Window controller for API 26 to 29. G() and F() clear the light status bar and light
 * navigation bar flags, so both bars show light icons on the dark background.
 */
package compat;

import android.view.View;
import android.view.Window;

public final class WindowControllerApi26 implements androidx.work.B_2 {
    public final Window window;

    public WindowControllerApi26(Window window) {
        this.window = window;
    }

    @Override
    public void G() {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void F() {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
