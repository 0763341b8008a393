package ru.valtanor.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {
    private final ShortcutManager manager =
            RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);

    /**
     * Opens the link, expects the activity to finish at once, and returns each dynamic shortcut as
     * rank followed by id, sorted so order is stable, e.g. "0role_expense".
     */
    private List<String> open(String query) {
        ShortcutSyncActivity a = Robolectric.buildActivity(ShortcutSyncActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("visualcrm://shortcuts?" + query))).setup().get();
        assertTrue(a.isFinishing());
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo s : manager.getDynamicShortcuts()) ids.add(s.getRank() + s.getId());
        ids.sort(null);
        return ids;
    }

    @Test
    public void linkPublishesRoleShortcutsOrDefaults() {
        // "%20Chief" decodes to " Chief": the role is trimmed and matched without regard to case.
        // The unknown item "bogus" is dropped, and ids get the role_ prefix.
        assertEquals(Arrays.asList("0role_expense", "1role_dir"), open("role=%20Chief&items=Expense,bogus,dir"));
        ShortcutInfo first = manager.getDynamicShortcuts().stream()
                .filter(s -> s.getRank() == 0).findFirst().get();
        assertEquals("Расход", first.getShortLabel().toString());
        Intent intent = first.getIntent();
        assertEquals(ConnectionActivity.class.getName(), intent.getComponent().getClassName());
        // The expense shortcut opens through a fragment, while the shifts shortcut below uses a
        // wopen query.
        assertEquals("https://portal.example/?source=shortcut&appv=48#expense", intent.getDataString());
        // Neither x nor today is kept for an employee, so the role's three defaults are published
        // instead.
        assertEquals(Arrays.asList("0role_check", "1role_shifts", "2role_academy"), open("role=employee&items=x,today"));
        assertEquals("https://portal.example/?source=shortcut&appv=48&wopen=shifts",
                manager.getDynamicShortcuts().stream().filter(s -> s.getRank() == 1)
                        .findFirst().get().getIntent().getDataString());
    }

    @Test
    public void rules() {
        // Items are trimmed, lowercased, hyphens become underscores and duplicates are dropped.
        // tasks, the fourth distinct item, is not returned.
        assertEquals(Arrays.asList("addon_sale", "check", "dir"),
                RoleShortcuts.parseItems(" Addon-Sale, check,check,dir,tasks"));
        assertTrue(RoleShortcuts.parseItems(null).isEmpty());
        // An unknown role publishes nothing; the launcher limit less one caps the count.
        assertTrue(open("role=guest&items=dir").isEmpty());
        shadowOf(manager).setMaxShortcutCountPerActivity(2);
        // With a limit of 2, only the first listed item is published, and city is dropped.
        assertEquals(Arrays.asList("0role_tasks"), open("role=admin&items=tasks,city"));
    }
}
