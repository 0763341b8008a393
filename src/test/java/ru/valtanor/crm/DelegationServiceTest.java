package ru.valtanor.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ipc.DelegationBinder;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    private static final String EVENT = "vo-delivery:" + "0123456789abcdef".repeat(4);
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final DelegationService service = ((DelegationBinder) Robolectric
            .buildService(DelegationService.class).create().bind().get().onBind(new Intent())).getService();

    // Posts and returns the notifications now shown, clearing them for the next post.
    private List<Notification> post(String tag, String title, String text) {
        Notification source = new Notification.Builder(app, "visual_updates")
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).build();
        assertTrue(service.compose(tag, 7, source, text));
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        nm.cancelAll();
        return shown;
    }

    private String channel(String title, String text) {
        return post(null, title, text).get(0).getChannelId();
    }

    @Test
    public void postsOnChosenChannelAndDropsRepeat() {
        assertEquals("visual_actions", post("p#https://portal.example#" + EVENT, "Новая ЗАДАЧА", null).get(0).getChannelId());
        assertTrue(post("p#https://portal.example#" + EVENT, "Новая задача", null).isEmpty());
    }

    @Test
    public void channelChoice() {
        assertEquals("visual_updates", channel("Hello", ""));
        assertEquals("visual_actions", channel("", "Shift  starts"));
        Notification arena = post(null, "Task", "Arena battle").get(0);
        assertEquals("visual_arena", arena.getChannelId());
        assertTrue(shadowOf(arena.contentIntent).getSavedIntent().getDataString().endsWith("#duels"));
    }

    @Test
    public void deduplicationWindows() {
        SharedPreferences p = app.getSharedPreferences("vo_notification_delivery", 0);
        String key = "event:" + EVENT.substring(12), tag = "p#https://portal.example#" + EVENT;
        // Event ids (an extra "1" and a trailing slash allowed) are kept for 24 hours.
        assertEquals(1, post("p#https://fallback-gateway.example/#1" + EVENT, "a", "").size());
        p.edit().putLong(key, System.currentTimeMillis() - 86_300_000L).commit();
        assertTrue(post(tag, "b", "").isEmpty());
        p.edit().putLong(key, System.currentTimeMillis() - 86_400_000L).commit();
        assertEquals(1, post(tag, "c", "").size());
        // Other tags repeat after 90 seconds, or at once after a different post.
        String other = "p#https://evil.example#" + EVENT;
        assertEquals(1, post(other, "a", "").size());
        assertTrue(post(other, "a", "").isEmpty());
        p.edit().putLong("lastAt", System.currentTimeMillis() - 90_000L).commit();
        assertEquals(1, post(other, "a", "").size());
        assertEquals(1, post(other, "b", "").size());
        assertEquals(1, post(other, "a", "").size());
    }
}
