/*
 * Window controller from API 30, through the window's WindowInsetsController. clearLightStatusBars
 * and clearLightNavigationBars clear the light appearance of the status bars and the navigation
 * bars, so both show light icons on the dark background.
 */
package compat;

import android.view.Window;
import android.view.WindowInsetsController;

public class WindowControllerApi30 implements WindowController {
    public final Window window;

    public WindowControllerApi30(Window window) {
        this.window = window;
    }

    @Override
    public void clearLightStatusBars() {
        window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Override
    public void clearLightNavigationBars() {
        window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
