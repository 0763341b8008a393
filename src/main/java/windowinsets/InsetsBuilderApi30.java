/*
 * Insets builder from API 30: the platform WindowInsets.Builder sets the insets of each type in
 * the mask, which uses the platform's WindowInsets.Type bits.
 */
package windowinsets;

import android.graphics.Insets;
import android.view.WindowInsets;

import geometry.InsetValues;

public class InsetsBuilderApi30 implements InsetsBuilder {
    public final WindowInsets.Builder builder;

    public InsetsBuilderApi30(WindowInsetsState state) {
        this.builder = new WindowInsets.Builder(state.insets);
    }

    @Override
    public void setInsets(int typeMask, InsetValues values) {
        builder.setInsets(typeMask, Insets.of(values.left, values.top, values.right, values.bottom));
    }

    @Override
    public WindowInsetsState build() {
        return new WindowInsetsState(builder.build());
    }
}
