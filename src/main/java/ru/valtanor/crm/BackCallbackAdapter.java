/*
 * Adapts the platform back-invoked callback to an ActionRunnable, running it on each back event.
 */
package ru.valtanor.crm;

import android.window.OnBackInvokedCallback;

public final class BackCallbackAdapter implements OnBackInvokedCallback {
    public final ActionRunnable action;

    public BackCallbackAdapter(ActionRunnable action) {
        this.action = action;
    }

    @Override
    public void onBackInvoked() {
        action.run();
    }
}
