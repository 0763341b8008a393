/*
 * Runs deferred work by action code. Code 8, which NativeCrmActivity's onDestroy runs, unregisters
 * the back callback from the OnBackInvokedDispatcher it was registered on.
 */
package ru.valtanor.crm;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public final class UnregisterBackCallbackTask implements Runnable {
    public final int action; // 8=unregisterBackCallback(NativeCrm)
    public final OnBackInvokedDispatcher dispatcher;
    public final OnBackInvokedCallback callback;

    public UnregisterBackCallbackTask(int action, OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        this.action = action;
        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    @Override public void run() {
        switch (action) {
            case 8:
                dispatcher.unregisterOnBackInvokedCallback(callback);
                break;
        }
    }
}
