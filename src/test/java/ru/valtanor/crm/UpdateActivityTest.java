package ru.valtanor.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private static final byte[] APK = "apk bytes".getBytes();
    /**
     * "ab:" plus 62 hex digits: 64 digits in all once the colon is removed, and none of them match
     * APK's digest.
     */
    private static final String OTHER = "ab:" + "0123456789abcdef".repeat(4).substring(2);
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager dm = app.getSystemService(DownloadManager.class);

    private UpdateActivity start(String u, String sha) {
        return Robolectric.buildActivity(UpdateActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("visualcrm://update?u=" + Uri.encode(u) + "&sha256=" + sha))).setup().get();
    }

    private static String sha(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format("%02x", b));
        return s.toString();
    }

    // Starts the download, lets it complete with the given file and waits for the verdict.
    private UpdateActivity complete(String sha) throws Exception {
        // A host that this test class expects isTrustedApkUrl to accept only over https on the
        // default port.
        UpdateActivity a = start("https://files.vendor.example/crm.apk", sha);
        File apk = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UpdateActivity.APK_FILE);
        Files.write(apk.toPath(), APK);
        // Marks the queued request successful, then sends the completion broadcast with its id, as
        // DownloadManager would.
        shadowOf(shadowOf(dm).getRequest(a.downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, a.downloadId));
        // Gives the activity up to 200 rounds, about 2 s, of running queued main-thread work plus
        // a 10 ms sleep to reach its verdict.
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(a.isFinishing());
        return a;
    }

    @Test
    public void badLinkIsRefused() {
        assertTrue(start("https://evil.example/crm.apk", OTHER).isFinishing());
        // The link is refused before anything is queued, so the request count stays 0.
        assertEquals(app.getString(R.string.update_bad_link), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    @Test
    public void downloadStartsAndChecksumMismatchFails() throws Exception {
        UpdateActivity a = start("https://portal.example/crm.apk", OTHER);
        assertFalse(a.isFinishing());
        DownloadManager.Request r = shadowOf(dm).getRequest(a.downloadId);
        assertEquals("https://portal.example/crm.apk", shadowOf(r).getUri().toString());
        a = complete(OTHER);
        assertEquals(app.getString(R.string.update_checksum_failed), ShadowToast.getTextOfLatestToast());
        // A file that fails the digest check is deleted.
        assertFalse(new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UpdateActivity.APK_FILE).exists());
    }

    @Test
    public void verifiedFileGoesToInstaller() throws Exception {
        Signature key = new Signature("0a0b");
        // The installed app and the candidate archive share one signing key. The candidate has the
        // same package name and version code 49.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {key};
        PackageInfo candidate = new PackageInfo();
        candidate.packageName = app.getPackageName();
        candidate.setLongVersionCode(49);
        candidate.signatures = new Signature[] {key};
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UpdateActivity.APK_FILE);
        // The archive info is keyed by the exact path the activity downloads to.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), candidate);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The digest is passed in upper case, which shows the comparison ignores case.
        Intent install = shadowOf(complete(sha(APK).toUpperCase())).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer receives a FileProvider content URI with read permission, not a file path.
        assertEquals("content://ru.valtanor.crm.fileprovider/external_files/Download/crm-update.apk",
                install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void checks() throws Exception {
        // " AB:2345…" is trimmed, lowercased and loses its colon, giving the 64-digit form.
        assertEquals(OTHER.replace(":", ""), UpdateActivity.normalizeSha256(" " + OTHER.toUpperCase()));
        // substring(4) leaves 61 hex digits, so the value is rejected with null.
        assertNull(UpdateActivity.normalizeSha256(OTHER.substring(4)));
        File f = File.createTempFile("apk", null);
        Files.write(f.toPath(), APK);
        assertTrue(UpdateActivity.sha256Matches(f, sha(APK)));
        assertFalse(UpdateActivity.sha256Matches(f, OTHER));
        // A directory never matches.
        assertFalse(UpdateActivity.sha256Matches(f.getParentFile(), sha(APK)));

        assertTrue(UpdateActivity.isForwardUpgrade(42, 43));
        assertFalse(UpdateActivity.isForwardUpgrade(42, 42));
        // The new code must be strictly greater, and a negative installed code fails.
        assertFalse(UpdateActivity.isForwardUpgrade(-1, 43));
        Set<String> a = Collections.singleton("a");
        Set<String> b = Collections.singleton("b");
        // Argument order is expected package, archive package, installed version, archive version,
        // installed signatures, archive signatures. An archive set that contains all installed
        // keys is accepted.
        assertEquals(VerifyResult.OK, UpdateActivity.validateArchiveMetadata("p", "p", 1, 2, a, Set.of("b", "a")));
        assertEquals(VerifyResult.WRONG_PACKAGE, UpdateActivity.validateArchiveMetadata("p", "q", 1, 2, a, a));
        // Both the version and the signatures are wrong here, and OLD_VERSION wins: the version is
        // checked before the signature.
        assertEquals(VerifyResult.OLD_VERSION, UpdateActivity.validateArchiveMetadata("p", "p", 2, 1, a, b));
        assertEquals(VerifyResult.WRONG_SIGNATURE, UpdateActivity.validateArchiveMetadata("p", "p", 1, 2, a, b));
        assertEquals(VerifyResult.WRONG_SIGNATURE,
                UpdateActivity.validateArchiveMetadata("p", "p", 1, 2, a, Collections.emptySet()));

        // The host is matched without regard to case, and an explicit port 443 is accepted.
        assertTrue(UpdateActivity.isTrustedApkUrl(Uri.parse("https://FALLBACK-gateway.example:443/a.apk")));
        assertFalse(UpdateActivity.isTrustedApkUrl(Uri.parse("http://files.vendor.example/a.apk")));
        // Plain http, a non-default port and user info are each refused.
        assertFalse(UpdateActivity.isTrustedApkUrl(Uri.parse("https://files.vendor.example:8443/a.apk")));
        assertFalse(UpdateActivity.isTrustedApkUrl(Uri.parse("https://u@portal.example/a.apk")));
    }
}
