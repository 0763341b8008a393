/*
 * A small stand-in for AndroidX WorkManager, written for this project because androidx.work is
 * not served here. ExistingWorkPolicy tells enqueueUniqueWork what to do with work already queued
 * under the same name; REPLACE drops it in favour of the new work.
 */
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE
}
