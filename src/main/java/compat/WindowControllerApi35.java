/*
 * Window controller from API 35. The bars' appearance is set the same way as from API 30.
 */
package compat;

import android.view.Window;

public final class WindowControllerApi35 extends WindowControllerApi30 {
    public WindowControllerApi35(Window window) {
        super(window);
    }
}
