/*
 * Stand-in type for androidx.work.B_2, a type outside the app's own packages that is not served
 * here. It is the window controller NativeCrmActivity picks by API level: G() sets the status
 * bar's icons and F() the navigation bar's icons for the activity's dark bar background. The
 * compat.WindowController* classes implement it.
 */
package androidx.work;

public interface B_2 {
    void G();

    void F();
}
