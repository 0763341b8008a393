/*
 * A small stand-in for AndroidX WorkManager, written for this project because androidx.work is
 * not served here. OutOfQuotaPolicy says what an expedited request does once the expedited quota
 * is used up; this WorkManager keeps no quota and runs every request as soon as it can.
 */
package androidx.work;

public enum OutOfQuotaPolicy {
    RUN_AS_NON_EXPEDITED_WORK_REQUEST
}
