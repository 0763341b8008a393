/*
 * A small stand-in for AndroidX WorkManager, written for this project because androidx.work is
 * not served here. ExistingPeriodicWorkPolicy tells enqueueUniquePeriodicWork what to do when
 * periodic work of the same name is already scheduled; KEEP leaves that schedule alone and drops
 * the new request.
 */
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    KEEP
}
