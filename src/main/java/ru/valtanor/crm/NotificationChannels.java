/*
 * Builds the app's three notification channels for ShellUrls.createNotificationChannels and keeps
 * the ones registered with it, keyed by channel id. The ids are the ones DelegationService.compose
 * posts on: "visual_updates" (general), "visual_arena" (arena) and "visual_actions" (tasks,
 * approvals, shifts). Names and descriptions come from the caller; creating the system channels
 * stays with the caller. SniHelper holds two small platform calls used elsewhere: the TLS server
 * name for SniSocketFactory and detaching the service-worker client for ActionRunnable.
 */
package ru.valtanor.crm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.webkit.ServiceWorkerController;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;

public final class NotificationChannels {
    private static final String GENERAL_CHANNEL_ID = "visual_updates";
    private static final String ARENA_CHANNEL_ID = "visual_arena";
    private static final String ACTIONS_CHANNEL_ID = "visual_actions";

    public static final Manager manager = new Manager();

    private NotificationChannels() {
    }

    public static final class Manager {
        /**
         * Channels registered through registerChannel or registerActionsChannel; a channel
         * registered again under the same id replaces the earlier one.
         */
        private final Map<String, NotificationChannel> registered = new LinkedHashMap<>();

        /**
         * Channels exist only from API 26; throws below it, before any channel is built.
         */
        public void prepare() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                throw new UnsupportedOperationException("notification channels need API 26");
            }
        }

        /** The general channel, "visual_updates". */
        public NotificationChannel createGeneralChannel(CharSequence name) {
            return new NotificationChannel(GENERAL_CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
        }

        /** The arena channel, "visual_arena". */
        public NotificationChannel createArenaChannel(CharSequence name) {
            return new NotificationChannel(ARENA_CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
        }

        /** The actions channel, "visual_actions". */
        public NotificationChannel createActionsChannel(CharSequence name) {
            return new NotificationChannel(ACTIONS_CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
        }

        public synchronized void registerChannel(NotificationChannel channel) {
            registered.put(channel.getId(), channel);
        }

        public void registerActionsChannel(NotificationChannel channel) {
            registerChannel(channel);
        }
    }

    public static final class SniHelper {
        private SniHelper() {
        }

        /**
         * SNIHostName and SSLParameters.setServerNames exist from API 24; throws below it.
         */
        public static void ensureAvailable() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                throw new UnsupportedOperationException("SNI server names need API 24");
            }
        }

        /** The host name as a TLS server name indication entry. */
        public static SNIServerName hostName(String name) {
            return new SNIHostName(name);
        }

        /** Detaches the client that NativeCrmActivity set on the service-worker controller. */
        public static void clearClient(ServiceWorkerController controller) {
            controller.setServiceWorkerClient(null);
        }
    }
}
