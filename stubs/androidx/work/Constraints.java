/*
 * A small stand-in for AndroidX WorkManager, written for this project because androidx.work is
 * not served here. Constraints records the network a request needs. This WorkManager only records
 * it and does not enforce it: work runs whether or not a network is connected.
 */
package androidx.work;

public final class Constraints {
    final NetworkType requiredNetworkType;

    Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public static final class Builder {
        private NetworkType requiredNetworkType;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType);
        }
    }
}
