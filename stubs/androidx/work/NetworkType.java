/*
 * A small stand-in for AndroidX WorkManager, written for this project because androidx.work is
 * not served here. NetworkType is the network a Constraints asks for; only CONNECTED is used.
 */
package androidx.work;

public enum NetworkType {
    CONNECTED
}
