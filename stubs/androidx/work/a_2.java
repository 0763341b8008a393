/*
 * A small stand-in for AndroidX WorkManager, written for this project because androidx.work is
 * not served here. a_2 is the interface the app's Application implements; no member of it is
 * called, so it declares none.
 */
package androidx.work;

public interface a_2 {
}
