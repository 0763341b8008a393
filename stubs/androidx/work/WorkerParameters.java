/*
 * A small stand-in for AndroidX WorkManager, written for this project because androidx.work is
 * not served here. WorkerParameters is what WorkManager hands a worker's constructor; no member of
 * it is used, so it carries nothing.
 */
package androidx.work;

public final class WorkerParameters {
    WorkerParameters() { }
}
