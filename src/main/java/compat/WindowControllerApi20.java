/*
 * Window controller below API 23. Light bar icons cannot be chosen before API 23, so the bars keep
 * their light icons, which already suit the dark background, and both steps do nothing.
 */
package compat;

import android.view.Window;

public final class WindowControllerApi20 implements WindowController {
    public WindowControllerApi20(Window window) {
    }

    @Override
    public void clearLightStatusBars() {
    }

    @Override
    public void clearLightNavigationBars() {
    }
}
