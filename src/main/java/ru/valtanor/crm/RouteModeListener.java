/*
 * Saves the route mode picked in a radio group to preferences and bumps the activity's attempt
 * counter.
 */
package ru.valtanor.crm;

import android.content.Context;
import android.widget.RadioGroup;

public final class RouteModeListener implements RadioGroup.OnCheckedChangeListener {
    public final ConnectionActivity activity;

    public RouteModeListener(ConnectionActivity activity) {
        this.activity = activity;
    }

    @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the primary or backup button maps to AUTO, so a cleared group, which
        // reports -1, stores AUTO.
        final RouteMode mode = checkedId == R.id.route_primary
                ? RouteMode.PRIMARY
                : checkedId == R.id.route_reserve ? RouteMode.RESERVE : RouteMode.AUTO;
        activity.getSharedPreferences("vo_connection_route", Context.MODE_PRIVATE)
                .edit().putString("mode", mode.name()).apply();
        // Смена маршрута начинает новое поколение попыток.
        activity.attemptGeneration++;
    }
}
