/*
 * Binds DelegationService the way a browser finds it, by the trusted web activity service action,
 * and talks to it through raw Parcel transactions using that protocol's interface token and bundle
 * keys. Tests cover which channel a post lands on, dropping of repeated events, cancel, listing
 * active notifications, the icon and enabled queries, and refusal of a foreign token and an
 * unknown code. Notifications are read back from the shadow NotificationManager and cleared after
 * each post, so every post is judged alone.
 */
package ru.valtanor.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    /**
     * A 64-hex-digit event id after the 12-character vo-delivery: prefix; the deduplication key
     * drops that prefix.
     */
    private static final String EVENT = "vo-delivery:" + "0123456789abcdef".repeat(4);
    private static final String TWA = "android.support.customtabs.trusted.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Field initializers run in textual order, so app is set before bind() uses it.
     */
    private final IBinder binder = bind();

    // Finds the service by the action, as the browser does, and binds it.
    private IBinder bind() {
        Intent intent = new Intent(TWA + "TRUSTED_WEB_ACTIVITY_SERVICE").setPackage(app.getPackageName());
        // resolveService must find DelegationService for this action; onBind then returns the
        // binder every call below goes through.
        ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
        assertEquals(DelegationService.class.getName(), info.name);
        return Robolectric.buildService(DelegationService.class, intent).create().bind().get().onBind(intent);
    }

    // Sends one call over the wire and returns the reply, read past its no-exception header.
    private Parcel call(int code, Bundle args) throws RemoteException {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken(TWA + "ITrustedWebActivityService");
        if (args != null) {
            // The leading 1 marks a non-null parcelable, the form the stub reads before the bundle
            // itself.
            data.writeInt(1);
            args.writeToParcel(data, 0);
        }
        // transact returns false for a code the service does not handle, which this helper treats
        // as failure.
        assertTrue(binder.transact(code, data, reply, 0));
        reply.setDataPosition(0);
        // readException consumes the reply header and rethrows any exception the service wrote
        // back, such as the SecurityException tested below.
        reply.readException();
        return reply;
    }

    private Bundle result(int code, Bundle args) throws RemoteException {
        Parcel reply = call(code, args);
        // 1 is the non-null marker ahead of the returned bundle.
        assertEquals(1, reply.readInt());
        return Bundle.CREATOR.createFromParcel(reply);
    }

    private void notify(String tag, String title, String text) throws RemoteException {
        Bundle b = ids(tag, 7);
        // The notification is built on visual_updates, yet the service picks the channel; the test
        // text travels as the channel name, which the channel tests vary.
        b.putParcelable(TWA + "NOTIFICATION", new Notification.Builder(app, "visual_updates")
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).build());
        b.putString(TWA + "CHANNEL_NAME", text);
        // Code 2 posts, and its success flag is true even when the post is dropped as a repeat.
        assertTrue(result(2, b).getBoolean(TWA + "NOTIFICATION_SUCCESS"));
    }

    private Bundle ids(String tag, int id) {
        Bundle b = new Bundle();
        b.putString(TWA + "PLATFORM_TAG", tag);
        b.putInt(TWA + "PLATFORM_ID", id);
        return b;
    }

    // Posts and returns the notifications now shown, clearing them for the next post.
    private List<Notification> post(String tag, String title, String text) throws RemoteException {
        notify(tag, title, text);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Clearing after reading keeps each post's check independent of earlier ones.
        nm.cancelAll();
        return shown;
    }

    private String channel(String title, String text) throws RemoteException {
        return post(null, title, text).get(0).getChannelId();
    }

    @Test
    public void postsOnChosenChannelDropsRepeatAndCancels() throws RemoteException {
        // The first event-tagged post lands on visual_actions; the same tag again, with a title
        // differing only in letter case, is dropped.
        assertEquals("visual_actions", post("p#https://portal.example#" + EVENT, "Новая ЗАДАЧА", null).get(0).getChannelId());
        assertTrue(post("p#https://portal.example#" + EVENT, "Новая задача", null).isEmpty());
        notify("tag", "Hello", "");
        // Code 5 lists active notifications and code 3 cancels by tag and id 7.
        assertEquals(1, result(5, null).getParcelableArray(TWA + "ACTIVE_NOTIFICATIONS").length);
        call(3, ids("tag", 7));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void answersIconAndEnabledQueriesOnlyUnderItsToken() throws RemoteException {
        // Code 4 answers the small icon resource id as a bare int after the header; code 7 returns
        // the icon as a bitmap.
        assertEquals(R.drawable.ic_notification, call(4, null).readInt());
        Bitmap icon = result(7, null).getParcelable(TWA + "SMALL_ICON_BITMAP");
        assertNotNull(icon);
        // Code 6 reports whether notifications are enabled, following the NotificationManager
        // setting.
        assertTrue(result(6, new Bundle()).getBoolean(TWA + "NOTIFICATION_SUCCESS"));
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(result(6, new Bundle()).getBoolean(TWA + "NOTIFICATION_SUCCESS"));
        // A call under another interface token comes back as the caller's SecurityException.
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken("other.Interface");
        binder.transact(4, data, reply, 0);
        reply.setDataPosition(0);
        assertThrows(SecurityException.class, reply::readException);
        // Code 9 is not handled, so transact returns false.
        assertFalse(binder.transact(9, Parcel.obtain(), Parcel.obtain(), 0));
    }

    @Test
    public void channelChoice() throws RemoteException {
        // An empty text gives visual_updates, a shift text visual_actions, and an arena text
        // visual_arena with a content intent ending in #duels.
        assertEquals("visual_updates", channel("Hello", ""));
        assertEquals("visual_actions", channel("", "Shift  starts"));
        Notification arena = post(null, "Task", "Arena battle").get(0);
        assertEquals("visual_arena", arena.getChannelId());
        assertTrue(shadowOf(arena.contentIntent).getSavedIntent().getDataString().endsWith("#duels"));
    }

    @Test
    public void deduplicationWindows() throws RemoteException {
        SharedPreferences p = app.getSharedPreferences("vo_notification_delivery", 0);
        // key is event: plus the 64 hex digits, the entry holding when that event was last posted.
        String key = "event:" + EVENT.substring(12), tag = "p#https://portal.example#" + EVENT;
        // Event ids (an extra "1" and a trailing slash allowed) are kept for 24 hours.
        assertEquals(1, post("p#https://fallback-gateway.example/#1" + EVENT, "a", "").size());
        // 86,300,000 ms is 100 seconds short of 24 hours, so the event still counts as recent and
        // the post is dropped.
        p.edit().putLong(key, System.currentTimeMillis() - 86_300_000L).commit();
        assertTrue(post(tag, "b", "").isEmpty());
        // Exactly 86,400,000 ms, 24 hours, back lets the same event post again.
        p.edit().putLong(key, System.currentTimeMillis() - 86_400_000L).commit();
        assertEquals(1, post(tag, "c", "").size());
        // Other tags repeat after 90 seconds, or at once after a different post.
        String other = "p#https://evil.example#" + EVENT;
        assertEquals(1, post(other, "a", "").size());
        assertTrue(post(other, "a", "").isEmpty());
        // Moving lastAt 90,000 ms back lets the identical other-tag post repeat.
        p.edit().putLong("lastAt", System.currentTimeMillis() - 90_000L).commit();
        assertEquals(1, post(other, "a", "").size());
        // After b, a differs from the last post, so it shows at once.
        assertEquals(1, post(other, "b", "").size());
        assertEquals(1, post(other, "a", "").size());
    }
}
