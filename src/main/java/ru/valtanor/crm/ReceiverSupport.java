/*
 * Version-specific platform calls. ReceiverCompat registers a broadcast receiver the way each API
 * level requires: from API 33 a runtime receiver must say whether other apps may reach it, and it
 * is marked exported because DownloadManager's completion broadcast comes from another process;
 * from API 26 the flags overload is used with no flags.
 */
package ru.valtanor.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class ReceiverSupport {
    private ReceiverSupport() {
    }

    public static final class ReceiverCompat {
        private ReceiverCompat() {
        }

        public static void registerForApi33(Context context, BroadcastReceiver receiver, IntentFilter filter) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }

        public static void registerForApi26(Context context, BroadcastReceiver receiver, IntentFilter filter) {
            context.registerReceiver(receiver, filter, 0);
        }
    }
}
