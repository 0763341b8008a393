/*
 * Asks for a new dispatch of window insets to a view, so an attached insets listener runs.
 */
package compat;

import android.view.View;

public final class ViewInsetsRequests {
    private ViewInsetsRequests() {
    }

    public static void request(View view) {
        view.requestApplyInsets();
    }
}
