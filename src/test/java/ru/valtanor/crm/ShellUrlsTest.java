/*
 * Tests the ShellUrls helpers: which links are allowed, how a link is rewritten for the primary or
 * reserve route, how quick-action targets and client operation ids are read and attached, how the
 * offline action queue kept in shared preferences is deduplicated, capped and filtered on load,
 * and which catalog paths pass. Each test calls the static helpers directly. The queue test builds
 * an activity only to use it as the Context that owns the preferences.
 */
package ru.valtanor.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.valtanor.crm.ConnectionRoute.OFFLINE;
import static ru.valtanor.crm.ConnectionRoute.PRIMARY;
import static ru.valtanor.crm.ConnectionRoute.YANDEX;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellUrlsTest {
    /**
     * Primary origin. The assertions expect links on either this origin or F to be allowed.
     */
    static final String P = "https://portal.example";
    /**
     * Reserve-route origin. resolveRouteUrl swaps P for this origin and keeps the rest of the
     * link.
     */
    static final String F = "https://fallback-gateway.example";

    @Test
    public void allowedUrlsAndRouteRewriting() {
        assertTrue(ShellUrls.isAllowedUrl(P + "/a"));
        // The host is matched without regard to case, and an explicit default port 443 is
        // accepted.
        assertTrue(ShellUrls.isAllowedUrl("HTTPS://Fallback-Gateway.example:443/"));
        // Refused: null, plain http, user info, a non-default port, an unknown host, a raw space
        // and an over-long link, here 4096 extra characters.
        for (String bad : new String[] {null, "http://portal.example/", "https://u@portal.example/",
                "https://portal.example:8443/", "https://evil.example/", P + "/a b", P + "/" + "a".repeat(4096)}) {
            assertFalse(bad, ShellUrls.isAllowedUrl(bad));
        }
        assertEquals(F + "/tasks?wopen=tasks#f", ShellUrls.resolveRouteUrl(P + "/tasks?wopen=tasks#f", YANDEX, null));
        // The input is trimmed, and percent escapes are kept as they are rather than decoded.
        assertEquals(P + "/a%20b?q=%26", ShellUrls.resolveRouteUrl(" " + F + "/a%20b?q=%26 ", PRIMARY, null));
        // A bare origin comes back with a "/" path.
        assertEquals(P + "/", ShellUrls.resolveRouteUrl(F, PRIMARY, null));
        // On the reserve route a blank link does not reuse the third argument. It yields the
        // fallback root tagged with source and app version.
        assertEquals(F + "/?source=android&appv=48", ShellUrls.resolveRouteUrl(" ", YANDEX, P + "/x"));
        // On the primary route the third argument is returned when the link is null.
        assertEquals(P + "/x", ShellUrls.resolveRouteUrl(null, PRIMARY, P + "/x"));
        assertNull(ShellUrls.resolveRouteUrl(null, PRIMARY, null));
        assertNull(ShellUrls.resolveRouteUrl("http://portal.example/", PRIMARY, null));
        // The offline route never yields a URL.
        assertNull(ShellUrls.resolveRouteUrl(P + "/", OFFLINE, null));
        // the reserve route takes plain, task and quick-action pages only
        assertEquals(F + "/?wopen=exit", ShellUrls.resolveRouteUrl(P + "/?wopen=exit", YANDEX, null));
        assertNull(ShellUrls.resolveRouteUrl(P + "/?wopen=expense", YANDEX, null));
        // A repeated wopen parameter is refused even when its value is allowed.
        assertNull(ShellUrls.resolveRouteUrl(P + "/?wopen=tasks&wopen=tasks", YANDEX, null));
        assertNull(ShellUrls.resolveRouteUrl(P + "/share-receiver", YANDEX, null));
    }

    @Test
    public void wopenAndOperationIds() {
        assertEquals("ad-expense", ShellUrls.getWopenTarget(P + "/?wopen=ad-expense"));
        // With wopen=tasks followed by wopen=exit, the exit value is returned. wopen=tasks alone
        // gives null, so tasks is not a target here.
        assertEquals("exit", ShellUrls.getWopenTarget(P + "/?wopen=tasks&wopen=exit"));
        assertNull(ShellUrls.getWopenTarget(P + "/?wopen=tasks"));
        // Targets are read only from the primary origin.
        assertNull(ShellUrls.getWopenTarget(F + "/?wopen=exit"));
        assertNull(ShellUrls.getWopenTarget(P + "/?wopen=exit&x=" + "a".repeat(2048)));
        // isQuickActionUrl, unlike getWopenTarget, accepts the fallback origin.
        assertTrue(ShellUrls.isQuickActionUrl(F + "/?wopen=check"));
        assertFalse(ShellUrls.isQuickActionUrl(P + "/?wopen=expense"));
        assertFalse(ShellUrls.isQuickActionUrl(P + "/?wopen=exit&wopen=exit"));
        assertFalse(ShellUrls.isQuickActionUrl(P + "/share-receiver?wopen=exit"));

        String id = ShellUrls.newClientOperationId();
        // The id is "android-" followed by 36 hex digits and dashes, the shape of a UUID.
        assertTrue(id.matches("android-[0-9a-f-]{36}"));
        String tagged = ShellUrls.appendClientOperationId(P + "/x?wopen=exit#frag", id);
        // The id is joined with & because a query already exists, and it is placed before the
        // fragment.
        assertEquals(P + "/x?wopen=exit&clientOperationId=" + id + "#frag", tagged);
        assertEquals(id, ShellUrls.extractClientOperationId(tagged));
        // An already tagged link is returned unchanged, and the new id is ignored.
        assertEquals(tagged, ShellUrls.appendClientOperationId(tagged, ShellUrls.newClientOperationId()));
        assertNull(ShellUrls.extractClientOperationId(P + "/?wopen=exit&clientOperationId=android-1"));
        assertNull(ShellUrls.extractClientOperationId(null));
        // Appending throws for a malformed id, or for a link that is not a quick action.
        for (String[] bad : new String[][] {{P + "/?wopen=exit", "android-1"}, {P + "/", id}}) {
            try {
                ShellUrls.appendClientOperationId(bad[0], bad[1]);
                fail(bad[0]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void offlineQueueFiltersAndLimits() {
        ConnectionActivity a = Robolectric.buildActivity(ConnectionActivity.class).get();
        long now = 100_000_000L;
        String interview = P + "/?wopen=interview";
        ConnectionEntry first = ShellUrls.enqueueOfflineAction(a, interview, now);
        assertEquals("interview", first.target);
        assertEquals(first.operationId, ShellUrls.extractClientOperationId(first.actionUrl));
        // the same target within 10 s, or the same id, gives the queued entry back
        assertEquals(first.operationId, ShellUrls.enqueueOfflineAction(a, interview, now + 10_000).operationId);
        assertEquals(first.operationId, ShellUrls.enqueueOfflineAction(a, first.actionUrl, now + 60_000).operationId);
        assertNotEquals(first.operationId, ShellUrls.enqueueOfflineAction(a, interview, now + 10_001).operationId);
        String own = ShellUrls.newClientOperationId();
        assertEquals(own, ShellUrls.enqueueOfflineAction(a,
                ShellUrls.appendClientOperationId(P + "/?wopen=exit", own), now).operationId);
        // Three entries remain: the first, the one made at +10_001 ms and the caller's own id.
        assertEquals(3, ShellUrls.loadOfflineActions(a, now + 10_001).size());
        ShellUrls.removeOfflineAction(a, first.operationId, now + 10_001);
        assertEquals(2, ShellUrls.loadOfflineActions(a, now + 10_001).size());
        try {
            ShellUrls.enqueueOfflineAction(a, P + "/?wopen=tasks", now);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // at most 20 entries, the oldest dropped
        for (int i = 0; i < 25; i++) ShellUrls.enqueueOfflineAction(a, P + "/?wopen=exit", now + i * 11_000L);
        // The 25 entries are 11 s apart, so none are merged. Keeping the newest 20 makes index 5
        // the oldest, created at now + 55_000. The two earlier entries are dropped as well.
        List<ConnectionEntry> capped = ShellUrls.loadOfflineActions(a, now + 300_000);
        assertEquals(20, capped.size());
        assertEquals(now + 5 * 11_000L, capped.get(0).createdAt);

        String id = ShellUrls.newClientOperationId();
        String old = ShellUrls.newClientOperationId();
        String exit = "\texit\t" + P + "/?wopen=exit\t";
        // Raw queue lines are tab-separated: id, target, link, creation time. Refused lines: a
        // malformed id, a missing time, a target that differs from the link, an age just over one
        // day, a time more than 60 s ahead and a non-numeric time.
        a.getSharedPreferences("vo_offline_actions", 0).edit().putString("pending", String.join("\n",
                id + exit + now,
                "android-1" + exit + now,
                id + "\texit\t" + P + "/?wopen=exit",
                id + "\tinterview\t" + P + "/?wopen=exit\t" + now,
                id + exit + (now - 86_400_001L),
                id + exit + (now + 60_001L),
                id + exit + "soon",
                old + exit + (now - 86_400_000L))).apply();
        List<ConnectionEntry> loaded = ShellUrls.loadOfflineActions(a, now);
        assertEquals(2, loaded.size());
        // An age of exactly 86_400_000 ms is still kept. Entries come back oldest first, not in
        // stored order.
        assertEquals(old, loaded.get(0).operationId);
        assertEquals(id, loaded.get(1).operationId);
    }

    @Test
    public void catalogPathsMustBeSafe() {
        assertTrue(ShellUrls.isSafeShellPath("/assets/app-1.2_x.js"));
        // Refused: no leading slash, empty segments, a trailing slash, an encoded slash, a
        // backslash, a query, a fragment, a space, dot segments and reserved paths such as /sw.js,
        // /api, /auth, login, logout and share-receiver.
        for (String bad : new String[] {null, "assets/a.js", "//a.js", "/a//b", "/a/", "/a%2F", "/a\\b",
                "/a?x", "/a#x", "/a b", "/./a", "/../a", "/sw.js", "/api/x", "/auth/x", "/login", "/logout",
                "/share-receiver"}) {
            assertFalse(bad, ShellUrls.isSafeShellPath(bad));
        }
    }
}
