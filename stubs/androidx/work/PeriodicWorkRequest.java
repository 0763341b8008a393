/*
 * A small stand-in for AndroidX WorkManager, written for this project because androidx.work is
 * not served here. PeriodicWorkRequest names a Worker class to run now and then again every
 * interval. Its constraints are recorded only (see Constraints).
 */
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {
    final Class<? extends Worker> workerClass;
    final long intervalMillis;
    final Constraints constraints;

    PeriodicWorkRequest(Class<? extends Worker> workerClass, long intervalMillis,
                        Constraints constraints) {
        this.workerClass = workerClass;
        this.intervalMillis = intervalMillis;
        this.constraints = constraints;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private final long intervalMillis;
        private Constraints constraints;

        public Builder(Class<? extends Worker> workerClass, long repeatInterval,
                       TimeUnit repeatIntervalTimeUnit) {
            this.workerClass = workerClass;
            this.intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval);
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(workerClass, intervalMillis, constraints);
        }
    }
}
