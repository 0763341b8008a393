/*
 * A small stand-in for AndroidX WorkManager, written for this project because androidx.work is
 * not served here. Worker is the base of a unit of work: WorkManager creates the subclass through
 * its (Context, WorkerParameters) constructor and calls doWork on one of its background threads.
 */
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context appContext;

    public Worker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    /** Runs on a WorkManager background thread, never on the main thread. */
    public abstract Result doWork();

    /** The outcome of doWork; only success is needed here. */
    public static final class Result {
        private static final Result SUCCESS = new Result();

        private Result() { }

        public static Result success() {
            return SUCCESS;
        }
    }
}
