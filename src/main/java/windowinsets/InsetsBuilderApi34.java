/*
 * Insets builder from API 34, where the system overlays bit (512) is a type of its own; it sets
 * insets the same way as from API 30.
 */
package windowinsets;

public final class InsetsBuilderApi34 extends InsetsBuilderApi30 {
    public InsetsBuilderApi34(WindowInsetsState state) {
        super(state);
    }
}
