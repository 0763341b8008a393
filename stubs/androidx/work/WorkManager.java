/*
 * A small stand-in for AndroidX WorkManager, written for this project because androidx.work is
 * not served here. One instance per process holds the application context and a small scheduler
 * of two daemon threads. Each run creates a new worker through its (Context, WorkerParameters)
 * constructor and calls doWork on a scheduler thread. Unique work is tracked by name, one-time and
 * periodic alike: REPLACE drops the pending work of that name (a doWork already running finishes),
 * KEEP leaves a scheduled periodic work of that name alone, and periodic work runs at once and
 * then every interval until cancelUniqueWork stops it. Nothing is persisted, and constraints are
 * not enforced.
 */
package androidx.work;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
    private static WorkManager instance;

    private final Context appContext;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "work-manager");
        t.setDaemon(true);
        return t;
    });
    /** Guarded by this: the latest work enqueued under each unique name. */
    private final Map<String, Future<?>> uniqueWork = new HashMap<>();

    private WorkManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized WorkManager getInstance(Context context) {
        // A new application (a new Robolectric test) gets a manager of its own.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new WorkManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Runs the requests one after another; a worker that throws ends the chain. */
    public synchronized void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy,
                                               List<OneTimeWorkRequest> work) {
        // REPLACE, the only policy here.
        cancelUniqueWork(uniqueWorkName);
        List<OneTimeWorkRequest> chain = new ArrayList<>(work);
        uniqueWork.put(uniqueWorkName, scheduler.submit(() -> {
            for (OneTimeWorkRequest request : chain) runWorker(request.workerClass);
            return null;
        }));
    }

    /** A worker that throws fails only that run; the next one still comes at the interval. */
    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName,
                                                       ExistingPeriodicWorkPolicy policy,
                                                       PeriodicWorkRequest work) {
        Future<?> existing = uniqueWork.get(uniqueWorkName);
        if (policy == ExistingPeriodicWorkPolicy.KEEP && existing != null && !existing.isDone()) {
            return;
        }
        cancelUniqueWork(uniqueWorkName);
        uniqueWork.put(uniqueWorkName, scheduler.scheduleAtFixedRate(() -> {
            try {
                runWorker(work.workerClass);
            } catch (Throwable ignored) {
            }
        }, 0L, work.intervalMillis, TimeUnit.MILLISECONDS));
    }

    /** Drops pending runs and stops a periodic schedule; a doWork already running finishes. */
    public synchronized void cancelUniqueWork(String uniqueWorkName) {
        Future<?> existing = uniqueWork.remove(uniqueWorkName);
        if (existing != null) existing.cancel(false);
    }

    private void runWorker(Class<? extends Worker> workerClass) throws Exception {
        Worker worker = workerClass.getDeclaredConstructor(Context.class, WorkerParameters.class)
                .newInstance(appContext, new WorkerParameters());
        worker.doWork();
    }
}
