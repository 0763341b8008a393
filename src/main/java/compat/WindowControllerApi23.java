/*
 * Window controller for API 23 to 25. clearLightStatusBars clears the light status bar flag so the
 * status bar shows light icons on the dark background. The navigation bar's icons cannot be chosen
 * before API 26, so clearLightNavigationBars does nothing.
 */
package compat;

import android.view.View;
import android.view.Window;

public class WindowControllerApi23 implements WindowController {
    public final Window window;

    public WindowControllerApi23(Window window) {
        this.window = window;
    }

    @Override
    public void clearLightStatusBars() {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void clearLightNavigationBars() {
    }
}
