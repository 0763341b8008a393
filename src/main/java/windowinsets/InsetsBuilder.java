/*
 * Builds a copy of a WindowInsetsState with the insets of some types replaced. The variant is
 * picked by API level.
 */
package windowinsets;

import geometry.InsetValues;

public interface InsetsBuilder {
    void setInsets(int typeMask, InsetValues values);

    WindowInsetsState build();
}
