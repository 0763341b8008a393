/*
 * Insets builder for API 29. Its WindowInsets.Builder knows the system bars only as one system
 * window inset, so a mask with any of the status, navigation or caption bar bits (7) sets that
 * inset; other types are left as they are.
 */
package windowinsets;

import android.graphics.Insets;
import android.view.WindowInsets;

import geometry.InsetValues;

public final class InsetsBuilderApi29 implements InsetsBuilder {
    public final WindowInsets.Builder builder;

    public InsetsBuilderApi29(WindowInsetsState state) {
        this.builder = new WindowInsets.Builder(state.insets);
    }

    @Override
    public void setInsets(int typeMask, InsetValues values) {
        if ((typeMask & 7) != 0) {
            builder.setSystemWindowInsets(Insets.of(values.left, values.top, values.right, values.bottom));
        }
    }

    @Override
    public WindowInsetsState build() {
        return new WindowInsetsState(builder.build());
    }
}
