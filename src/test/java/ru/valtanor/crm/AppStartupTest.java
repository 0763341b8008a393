/*
 * Checks that starting the application alone, with no activity launched, registers exactly three
 * notification channels whose names and one description come from string resources.
 */
package ru.valtanor.crm;

import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {
    @Test
    public void appStartCreatesTheThreeChannels() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The ids visual_updates, visual_arena and visual_actions are the channels
        // DelegationServiceTest sees notifications posted on.
        assertEquals(3, nm.getNotificationChannels().size());
        assertEquals(app.getString(R.string.crm_notifications_channel_name),
                nm.getNotificationChannel("visual_updates").getName());
        assertEquals(app.getString(R.string.crm_milestones_channel_name),
                nm.getNotificationChannel("visual_arena").getName());
        // Only the third channel is checked by its description rather than its name.
        assertEquals(app.getString(R.string.crm_reminders_channel_description),
                nm.getNotificationChannel("visual_actions").getDescription());
    }
}
