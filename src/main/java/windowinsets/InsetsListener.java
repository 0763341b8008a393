/*
 * Receives a view's window insets and returns the insets to pass on to its children.
 */
package windowinsets;

import android.view.View;

public interface InsetsListener {
    WindowInsetsState onApplyWindowInsets(View view, WindowInsetsState insets);
}
