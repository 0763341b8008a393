/*
 * Attaches an InsetsListener to a view: each platform WindowInsets the view receives is wrapped in
 * a WindowInsetsState for the listener, and the platform insets of the state it returns are what
 * the view passes on to its children.
 */
package compat;

import android.view.View;
import android.view.WindowInsets;

import windowinsets.InsetsListener;
import windowinsets.WindowInsetsState;

public final class ViewInsetsListeners {
    private ViewInsetsListeners() {
    }

    public static void attach(View view, final InsetsListener listener) {
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                return listener.onApplyWindowInsets(v, new WindowInsetsState(insets)).insets;
            }
        });
    }
}
