/*
 * A small stand-in for AndroidX WorkManager, written for this project because androidx.work is
 * not served here. OneTimeWorkRequest names a Worker class to run once. Its constraints and
 * expedited policy are recorded only (see Constraints and OutOfQuotaPolicy).
 */
package androidx.work;

public final class OneTimeWorkRequest {
    final Class<? extends Worker> workerClass;
    final Constraints constraints;
    final OutOfQuotaPolicy expeditedPolicy;

    OneTimeWorkRequest(Class<? extends Worker> workerClass, Constraints constraints,
                       OutOfQuotaPolicy expeditedPolicy) {
        this.workerClass = workerClass;
        this.constraints = constraints;
        this.expeditedPolicy = expeditedPolicy;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private Constraints constraints;
        private OutOfQuotaPolicy expeditedPolicy;

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setExpedited(OutOfQuotaPolicy policy) {
            this.expeditedPolicy = policy;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, constraints, expeditedPolicy);
        }
    }
}
