/*
 * Window controller from API 30, through the window's WindowInsetsController. G() and F() clear
 * the light appearance of the status bars and the navigation bars, so both show light icons on
 * the dark background.
 */
package compat;

import android.view.Window;
import android.view.WindowInsetsController;

public class WindowControllerApi30 implements androidx.work.B_2 {
    public final Window window;

    public WindowControllerApi30(Window window) {
        this.window = window;
    }

    @Override
    public void G() {
        window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Override
    public void F() {
        window.getInsetsController().setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
