package ru.valtanor.crm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinkActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    static Intent link(String u) {
        Uri.Builder b = new Uri.Builder().scheme("visualcrm").authority("external");
        return new Intent(Intent.ACTION_VIEW, (u == null ? b : b.appendQueryParameter("u", u)).build());
    }

    // What the screen did with u: the last link it opened, or else its toast.
    static String open(String u) {
        ShadowToast.reset();
        ExternalLinkActivity a = Robolectric.buildActivity(ExternalLinkActivity.class, link(u)).setup().get();
        assertTrue(a.isFinishing());
        String opened = null;
        for (Intent out; (out = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            opened = out.getDataString();
        }
        String toast = ShadowToast.getTextOfLatestToast();
        return toast != null ? toast : opened;
    }

    @Test
    public void handsValidLinkOnAndRefusesBadOne() {
        Intent valid = link("https://t.me/valtanor");
        assertEquals(ExternalLinkActivity.class.getName(), app.getPackageManager().resolveActivity(valid, 0).activityInfo.name);
        ExternalLinkActivity a = Robolectric.buildActivity(ExternalLinkActivity.class, valid).setup().get();
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://t.me/valtanor", out.getDataString());
        assertTrue(a.isFinishing());

        assertEquals(app.getString(R.string.external_link_invalid), open("javascript:alert(1)"));
    }

    @Test
    public void linkRules() throws Exception {
        String invalid = app.getString(R.string.external_link_invalid);
        for (String ok : new String[] {"tel:+7 (900) 123-45-67", "whatsapp://send?phone=1", "https://m.vk.com/id1"}) {
            assertEquals(ok, open(ok));
        }
        for (String bad : new String[] {"tel:8-800-CALL", "https://notvk.com/", "http://t.me/x", null,
                "https://t.me/" + "a".repeat(2040), "https://t.me/\u0007"}) {
            assertEquals(bad, invalid, open(bad));
        }

        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        String none = app.getString(R.string.external_link_no_handler);
        String[][] fallbacks = {{"tg://resolve?domain=abc_def&start=go", "https://t.me/abc_def?start=go"},
                {"tg://resolve?domain=abc&domain=def", none}, {"telegram://resolve", "https://t.me/"},
                {"whatsapp://send?phone=%2B7%20900-1", "https://wa.me/79001"}, {"vk://id1", "https://vk.com/"},
                {"tel:12345", none}};
        for (String[] f : fallbacks) {
            assertEquals(f[0], f[1], open(f[0]));
        }
    }
}
