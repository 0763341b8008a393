/*
 * Runs the summary download through WorkManager: doWork calls fetchBlocking, and the static
 * helpers schedule it. enqueueImmediate queues one urgent run that needs a network connection.
 * reconcilePeriodic keeps a 15-minute job only while network widgets are placed and at least one
 * account exists, and cancels it otherwise.
 */
package ru.valtanor.crm;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Фоновая загрузка сводки через WorkManager.
 *
 * Два расписания:
 *  - periodic — только при размещённых сетевых виджетах и хотя бы одном аккаунте;
 *  - immediate — разовый срочный запуск.
 */
public class FetchWorker extends Worker {
    private static final String UNIQUE_PERIODIC = "vo_widget_fetch";
    private static final String UNIQUE_IMMEDIATE = "vo_widget_fetch_now";
    public FetchWorker(Context ctx, WorkerParameters p) { super(ctx, p); }

    @Override
    public Result doWork() {
        // Always reports success, so WorkManager never retries; failures are recorded only in
        // preferences by fetchBlocking, and a throttled call just returns.
        FetchNow.fetchBlocking(getApplicationContext());
        return Result.success();
    }

    /**
     * Одноразовый срочный запуск загрузки сводки; предыдущий
     * незавершённый запуск заменяется.
     */
    public static void enqueueImmediate(Context c) {
        try {
            // Requires a network connection and, from Android 12 on, asks for expedited execution,
            // falling back to normal work if the expedited quota is used up. Older versions run
            // expedited work as a foreground service, which needs foreground info that this
            // worker does not give.
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(FetchWorker.class)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
            }
            OneTimeWorkRequest req = builder.build();
            WorkManager wm = WorkManager.getInstance(c.getApplicationContext());
            // REPLACE cancels a pending or running immediate request, so repeated calls lead to a
            // single run.
            wm.enqueueUniqueWork(UNIQUE_IMMEDIATE, ExistingWorkPolicy.REPLACE,
                    Collections.singletonList(req));
        } catch (Throwable ignored) {
            // Ошибки планирования игнорируются.
        }
    }

    /** Синоним reconcilePeriodic. */
    public static void ensurePeriodic(Context c) {
        reconcilePeriodic(c);
    }

    /**
     * Периодика нужна только при наличии сетевых виджетов
     * и хотя бы одного аккаунта.
     */
    public static boolean shouldSchedule(int networkWidgets, int accounts) {
        // For example, 2 widgets with 0 accounts gives false, so reconcilePeriodic cancels the
        // periodic job.
        return networkWidgets > 0 && accounts > 0;
    }

    private static int widgetCount(AppWidgetManager mgr, Context c, Class<?> cls) {
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, cls));
        // A null id array counts as zero placed widgets.
        return ids == null ? 0 : ids.length;
    }

    /** Число размещённых виджетов, которым нужны данные с сервера. */
    public static int networkWidgetCount(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        // Only these four providers count as needing server data; other widget kinds do not keep
        // the periodic job alive.
        return widgetCount(mgr, c, CashWidgetProvider.class)
                + widgetCount(mgr, c, CityWidgetProvider.class)
                + widgetCount(mgr, c, UniversalWidgetProvider.class)
                + widgetCount(mgr, c, TasksWidgetProvider.class);
    }

    /** Включает или отменяет периодическую загрузку по числу виджетов и аккаунтов. */
    public static void reconcilePeriodic(Context c) {
        // Scheduling failures are swallowed, so callers never see an exception.
        try {
            Context app = c.getApplicationContext();
            WorkManager wm = WorkManager.getInstance(app);
            if (!shouldSchedule(
                    networkWidgetCount(app),
                    Widgets.accountTokens(app).size())) {
                // Cancelling when nothing needs data lets this method be called after any widget
                // or account change, in either direction.
                wm.cancelUniqueWork(UNIQUE_PERIODIC);
                return;
            }
            // Runs every 15 minutes, and only while connected.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(FetchWorker.class,
                    15L, TimeUnit.MINUTES)
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .build();
            // Уже запланированная периодика сохраняется.
            wm.enqueueUniquePeriodicWork(UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req);
        } catch (Throwable ignored) {
            // Ошибки планирования игнорируются.
        }
    }
}
