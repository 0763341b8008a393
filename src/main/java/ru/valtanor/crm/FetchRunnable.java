/*
 * Runs a blocking fetch, then takes and clears every callback queued in FetchNow and resets the
 * running flag under the shared lock.
 */
package ru.valtanor.crm;

import android.content.Context;

import java.util.ArrayList;

public final class FetchRunnable implements Runnable {
    public final Context context;

    public FetchRunnable(Context context) {
        this.context = context;
    }

    @Override public void run() {
        try {
            FetchNow.fetchBlocking(context);
        } catch (Throwable error) {
            // Ошибка загрузки не мешает отпустить ожидающие callback-и ниже.
        }
        // Snapshot+clear под замком, чтобы callback-и не вызвались дважды.
        final ArrayList<Runnable> pending;
        synchronized (FetchNow.ASYNC_LOCK) {
            pending = new ArrayList<>(FetchNow.pendingCallbacks);
            FetchNow.pendingCallbacks.clear();
            FetchNow.asyncRunning = false;
        }
        // The callbacks run after the lock is released, so threads that add callbacks or start a
        // new fetch are not blocked while they execute.
        for (Runnable action : pending) {
            try {
                action.run();
            } catch (Throwable callbackError) {
                // Ошибка одного callback-а не мешает остальным.
            }
        }
    }
}
