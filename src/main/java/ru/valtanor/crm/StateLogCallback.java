/*
 * Logs a JavaScript result as a delivery state, but only when it is exactly one digit from 0 to 7.
 */
package ru.valtanor.crm;

import android.util.Log;
import android.webkit.ValueCallback;

public final class StateLogCallback implements ValueCallback<String> {
    @Override
    public void onReceiveValue(String state) {
        if (state != null && state.matches("[0-7]")) {
            Log.i("VisualNativeDelivery", "state=" + state);
        }
    }
}
