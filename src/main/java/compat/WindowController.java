/*
 * The window controller NativeCrmActivity picks by API level: clearLightStatusBars sets the status
 * bar's icons and clearLightNavigationBars the navigation bar's icons for the activity's dark bar
 * background. The WindowController* classes implement it.
 */
package compat;

public interface WindowController {
    void clearLightStatusBars();

    void clearLightNavigationBars();
}
