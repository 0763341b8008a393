/*
 * Insets builder below API 29, which has no WindowInsets.Builder. A mask with any of the status,
 * navigation or caption bar bits (7) replaces the system window insets of a copy of the insets;
 * other types are left as they are.
 */
package windowinsets;

import android.view.WindowInsets;

import geometry.InsetValues;

public final class InsetsBuilderLegacy implements InsetsBuilder {
    public WindowInsets insets;

    public InsetsBuilderLegacy(WindowInsetsState state) {
        this.insets = state.insets;
    }

    @Override
    public void setInsets(int typeMask, InsetValues values) {
        if ((typeMask & 7) != 0) {
            insets = insets.replaceSystemWindowInsets(values.left, values.top, values.right, values.bottom);
        }
    }

    @Override
    public WindowInsetsState build() {
        return new WindowInsetsState(insets);
    }
}
