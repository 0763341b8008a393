/*
 * Carries the platform WindowInsets a view received. impl.getInsets(typeMask) gives the insets of
 * the types in the mask, in the bit layout of the platform's WindowInsets.Type. From API 30 the
 * platform answers that directly. Below it, the status, navigation and caption bar bits read the
 * system window insets, and from API 28 the display cutout bit reads the cutout's safe insets; the
 * larger value wins on each side.
 */
package windowinsets;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import geometry.InsetValues;

public final class WindowInsetsState {
    public final WindowInsets insets;
    public final Impl impl;

    public WindowInsetsState(WindowInsets insets) {
        this.insets = insets;
        this.impl = new Impl();
    }

    /** Reads the insets of this state. */
    public final class Impl {
        public InsetValues getInsets(int typeMask) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets values = insets.getInsets(typeMask);
                return new InsetValues(values.left, values.top, values.right, values.bottom);
            }
            int left = 0, top = 0, right = 0, bottom = 0;
            // Status bars 1, navigation bars 2, caption bar 4.
            if ((typeMask & 7) != 0) {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Display cutout 128.
            if ((typeMask & 128) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    left = Math.max(left, cutout.getSafeInsetLeft());
                    top = Math.max(top, cutout.getSafeInsetTop());
                    right = Math.max(right, cutout.getSafeInsetRight());
                    bottom = Math.max(bottom, cutout.getSafeInsetBottom());
                }
            }
            return new InsetValues(left, top, right, bottom);
        }
    }
}
