/*
 * Insets builder for API 31 to 33; it sets insets the same way as from API 30.
 */
package windowinsets;

public final class InsetsBuilderApi31 extends InsetsBuilderApi30 {
    public InsetsBuilderApi31(WindowInsetsState state) {
        super(state);
    }
}
