/*
 * Downloads an update APK named by an incoming link, verifies it and hands it to the system
 * installer. onCreate takes the download URL from the "u" query parameter and the expected SHA-256
 * from "sha256", then reuses or restarts a DownloadManager job whose id, URL and hash are kept in
 * private preferences so a relaunch can pick it up. Completion arrives through the broadcast
 * receiver or onResume polling into onDownloadFinished. That method hashes the file and checks
 * package, version and signers on one background thread, then returns to the UI thread to install
 * or fail. The resumed and verifying flags gate this path.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateActivity extends Activity {

	private static final String APK_MIME = "application/vnd.android.package-archive";
	/**
	 * Request code for the unknown-sources settings screen; onActivityResult ignores results
	 * carrying any other code.
	 */
	private static final int REQUEST_UNKNOWN_APP_SOURCES = 0x4a52;
	
	/**
	 * Preferences file holding the current job's id, URL and hash; clearDownloadState always wipes
	 * it as a whole.
	 */
	private static final String STATE_PREFS = "vo_update_state";
	private static final String STATE_ID = "download_id";

	private static final String STATE_URL = "url";
	private static final String STATE_SHA256 = "sha256";

	// Ожидаемый SHA-256 загружаемого APK из ссылки обновления.
	private String expectedSha256;

	/**
	 * Fixed file name inside the app's external Downloads directory; onCreate deletes an earlier
	 * copy before enqueueing and onDownloadFinished reads the result back from the same path.
	 */
	static final String APK_FILE = "crm-update.apk";

	/**
	 * True between onResume and onPause; completion and result handling are skipped while it is
	 * false, and onResume re-checks the download when the screen returns.
	 */
	private boolean resumed;
	// Не отменять загрузку при закрытии экрана.
	private boolean preserveDownload;
	// Проверка загруженного APK выполняется вне UI-потока.
	private final ExecutorService verificationExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Set while a hash check is queued or running, so repeated completion signals do not start a
	 * second verification; cleared on the UI thread in applyDownloadResult.
	 */
	private boolean verifying;

	private BroadcastReceiver receiver;
	private TextView updateStatus;
	/**
	 * DownloadManager id of the current job, or -1 when there is none; read and written by
	 * onCreate, cancelDownload, onDownloadFinished and onResume.
	 */
	public long downloadId = -1;

	/**
	 * Both values must match exactly, and a null new URL or hash always yields false, so a link
	 * missing either never reuses a stored job.
	 */
	public static boolean sameDownload(String storedUrl, String storedSha256, String url, String sha256) {
		return url != null && url.equals(storedUrl) && sha256 != null && sha256.equals(storedSha256);
	}

	/**
	 * Accepts hex with optional colons and any letter case, so "AB:CD:…" becomes "abcd…"; anything
	 * that is not exactly 64 hex digits after trimming and colon removal yields null, which
	 * onCreate treats as a bad link.
	 */
	public static String normalizeSha256(String raw) {
		if (raw == null) return null;
		String value = raw.trim().replace(":", "").toLowerCase(Locale.ROOT);
		return value.matches("[0-9a-f]{64}") ? value : null;
	}

	/**
	 * Streams the file in 32 KiB blocks and checks the interrupt flag between blocks, so executor
	 * shutdownNow ends a long hash with an IOException. The digest is formatted as lowercase hex
	 * and compared with MessageDigest.isEqual. Returns false without reading when the expected
	 * value is malformed or the path is not a regular file.
	 */
	public static boolean sha256Matches(File file, String expected) throws IOException, NoSuchAlgorithmException {
		String wanted = normalizeSha256(expected);
		if (file == null || wanted == null || !file.isFile()) return false;
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (FileInputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[32 * 1024];
			for (int read; (read = input.read(buffer)) != -1;) {
				if (Thread.currentThread().isInterrupted()) throw new IOException("verification cancelled");
				digest.update(buffer, 0, read);
			}
		}
		StringBuilder actual = new StringBuilder(64);
		for (byte item : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", item & 0xff));
		return java.security.MessageDigest.isEqual(
				actual.toString().getBytes(StandardCharsets.US_ASCII),
				wanted.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * A negative installed version means it could not be read and never counts as an upgrade;
	 * equal codes are rejected too, e.g. current 42 with candidate 42 gives false, and 43 gives
	 * true.
	 */
	public static boolean isForwardUpgrade(long currentVersion, long candidateVersion) {
		return currentVersion >= 0 && candidateVersion > currentVersion;
	}

	/**
	 * The first failing check decides the result, in the order package, version, signers; a file
	 * that is both older and differently signed therefore reports OLD_VERSION.
	 */
	public static VerifyResult validateArchiveMetadata(String currentPackage, String candidatePackage,
			long currentVersion, long candidateVersion, Set<String> currentSigners, Set<String> candidateSigners) {
		if (currentPackage == null || !currentPackage.equals(candidatePackage)) return VerifyResult.WRONG_PACKAGE;
		if (!isForwardUpgrade(currentVersion, candidateVersion)) return VerifyResult.OLD_VERSION;
		// Нужен хотя бы один общий подписант; пустые наборы не принимаются.
		if (currentSigners == null || candidateSigners == null || currentSigners.isEmpty()
				|| candidateSigners.isEmpty() || Collections.disjoint(currentSigners, candidateSigners)) {
			return VerifyResult.WRONG_SIGNATURE;
		}
		return VerifyResult.OK;
	}

	/**
	 * Returns -1 for missing info so isForwardUpgrade rejects it; on API 28 and later the long
	 * version code is used, and older releases only have the int field.
	 */
	private static long versionCodeOf(PackageInfo info) {
		if (info == null) return -1;
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
	}

	/**
	 * On API 28 and later it uses signing info: the current signers when the APK has several,
	 * otherwise the certificate history, so a rotated key can still share an entry with the
	 * installed set. It falls back to the legacy signatures array and hashes each certificate to
	 * lowercase SHA-256 hex. An empty set comes back when none are available, and
	 * validateArchiveMetadata rejects it.
	 */
	private static Set<String> signerDigests(PackageInfo info) throws NoSuchAlgorithmException {
		Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
				? (info.signingInfo.hasMultipleSigners()
						? info.signingInfo.getApkContentsSigners()
						: info.signingInfo.getSigningCertificateHistory())
				: null;
		if (signatures == null) signatures = info.signatures;
		Set<String> digests = new HashSet<>();
		if (signatures == null) return digests;
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		for (Signature signature : signatures) {
			if (signature == null) continue;
			StringBuilder hex = new StringBuilder(64);
			for (byte item : digest.digest(signature.toByteArray())) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
			digests.add(hex.toString());
		}
		return digests;
	}

	/**
	 * Reads the archive and the installed package with the same signing flag for the running API
	 * level; any exception, or either lookup returning null, becomes UNREADABLE rather than
	 * reaching the verification thread.
	 */
	private VerifyResult validateArchive(File file) {
		if (file == null || !file.isFile()) return VerifyResult.UNREADABLE;
		try {
			PackageManager packageManager = getPackageManager();
			int disclosureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					? PackageManager.GET_SIGNING_CERTIFICATES
					: PackageManager.GET_SIGNATURES;
			PackageInfo candidate = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), disclosureFlags);
			PackageInfo installed = packageManager.getPackageInfo(getPackageName(), disclosureFlags);
			return candidate == null || installed == null ? VerifyResult.UNREADABLE
					: validateArchiveMetadata(getPackageName(), candidate.packageName,
							versionCodeOf(installed), versionCodeOf(candidate),
							signerDigests(installed), signerDigests(candidate));
		} catch (Throwable ignored) {}
		return VerifyResult.UNREADABLE;
	}

	/**
	 * OK and UNREADABLE both fall through to the generic failure text; onDownloadFinished only
	 * calls this for a result other than OK.
	 */
	private static int messageFor(VerifyResult result) {
		if (result == VerifyResult.WRONG_PACKAGE) return R.string.update_wrong_package;
		if (result == VerifyResult.OLD_VERSION) return R.string.update_old_version;
		if (result == VerifyResult.WRONG_SIGNATURE) return R.string.update_wrong_signature;
		return R.string.update_verification_failed;
	}

	/**
	 * Below API 26 there is no per-app install permission, so nothing is requested.
	 */
	private boolean needsInstallPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
		// Если состояние разрешения узнать не удалось, считаем, что его нужно запросить.
		try {
			return shouldRequestInstallPermission(Build.VERSION.SDK_INT, getPackageManager().canRequestPackageInstalls());
		} catch (Throwable ignored) {
			return true;
		}
	}

	public static boolean shouldRequestInstallPermission(int sdkInt, boolean canRequestPackageInstalls) {
		return sdkInt >= Build.VERSION_CODES.O && !canRequestPackageInstalls;
	}

	/**
	 * Accepts whatever ShellUrls allows, plus one extra HTTPS host on the default port; -1 is the
	 * port Uri reports when none is written.
	 */
	public static boolean isTrustedApkOrigin(String scheme, String host, int port) {
		// Помимо основных адресов приложения допускается отдельный HTTPS-хост для файлов.
		return ShellUrls.isAllowedOrigin(scheme, host, port)
				|| "https".equalsIgnoreCase(scheme) && "files.vendor.example".equalsIgnoreCase(host)
					&& (port == -1 || port == 443);
	}

	public static boolean isTrustedApkUrl(Uri apkUrl) {
		return apkUrl != null && apkUrl.isHierarchical() && apkUrl.getUserInfo() == null &&
				isTrustedApkOrigin(apkUrl.getScheme(), apkUrl.getHost(), apkUrl.getPort());
	}

	/**
	 * Records whether the download should survive onDestroy: with cancelDownload false,
	 * preserveDownload becomes true and the job and its saved state stay for a later launch. The
	 * toast is best effort; finish always runs.
	 */
	private void fail(int message, boolean cancelDownload) {
		preserveDownload = !cancelDownload;
		if (cancelDownload) cancelDownload();
		try {
			Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show();
		} catch (Throwable ignored) {}
		finish();
	}

	/**
	 * Removes the job when an id is known, then always forgets the id and the saved state, even if
	 * removal throws.
	 */
	private void cancelDownload() {
		try {
			DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			if (manager != null && downloadId >= 0) manager.remove(downloadId);
		} catch (RuntimeException ignored) {}
		downloadId = -1;
		clearDownloadState();
	}

	/**
	 * commit writes synchronously, so the state is gone before the caller continues, e.g. before
	 * onCreate saves a new job.
	 */
	private void clearDownloadState() {
		try {
			getSharedPreferences(STATE_PREFS, MODE_PRIVATE).edit().clear().commit();
		} catch (Throwable ignored) {}
	}

	/**
	 * Returns the DownloadManager status constant, or -1 when the manager or id is missing or the
	 * job is no longer listed; the cursor is closed in every case.
	 */
	private static int downloadStatus(DownloadManager manager, long id) {
		if (manager == null || id < 0) return -1;
		Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
		if (cursor == null) return -1;
		try {
			return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : -1;
		} finally {
			cursor.close();
		}
	}

	/**
	 * An explicit cancel removes the job and its saved state, unlike leaving through fail with
	 * cancelDownload false.
	 */
	void onCancelClicked(View view) {
		cancelDownload();
		finish();
	}

	/**
	 * Shared by the completion broadcast, onResume polling and onActivityResult. It returns at
	 * once while paused, finishing or already verifying. A status other than successful, or a
	 * missing or empty file, cancels the job. Otherwise the hash and archive checks run on the
	 * executor, and the outcome is posted back to the UI thread as 0 for success or a message id.
	 */
	public final void onDownloadFinished() {
		if (!resumed || verifying || isFinishing()) return;
		int downloadStatus = -1;
		try {
			DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			if (manager != null) downloadStatus = downloadStatus(manager, downloadId);
		} catch (Throwable ignored) {}
		File downloadsDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (downloadsDir == null) {
			fail(R.string.update_storage_unavailable, true);
			return;
		}
		File apkFile = new File(downloadsDir, APK_FILE);
		if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL || !apkFile.exists() || apkFile.length() == 0) {
			fail(R.string.update_failed, true);
			return;
		}
		verifying = true;
		updateStatus.setText(R.string.update_verifying);
		verificationExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Stays at the checksum message when the hash mismatches or hashing throws,
				// including an interrupt on shutdown; the archive checks only run after the hash
				// matches.
				int reason = R.string.update_checksum_failed;
				try {
					if (sha256Matches(apkFile, expectedSha256)) {
						VerifyResult result = validateArchive(apkFile);
						reason = result == VerifyResult.OK ? 0 : messageFor(result);
					}
				} catch (Exception ignored) {}
				final int finalReason = reason;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						applyDownloadResult(finalReason, apkFile);
					}
				});
			}
		});
	}

	/**
	 * verifying is cleared first so a later resume can retry; if the screen went away in the
	 * meantime, nothing is installed and the file is kept, while a rejected file is deleted and
	 * its job cancelled.
	 */
	private void applyDownloadResult(int reason, File apkFile) {
		verifying = false;
		if (isFinishing() || isDestroyed() || !resumed) return;
		if (reason != 0) {
			try {
				apkFile.delete();
			} catch (RuntimeException ignored) {}
			fail(reason, true);
			return;
		}
		installVerifiedApk(apkFile);
	}

	// Передаёт проверенный APK системному установщику.
	private void installVerifiedApk(File apkFile) {
		// While permission is missing, the settings screen opens and the job stays recorded; the
		// next pass through onDownloadFinished verifies the file again before installing.
		if (needsInstallPermission()) {
			try {
				Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + getPackageName()));
				// Пользователь должен сначала разрешить установку из этого приложения.
				Toast.makeText(this, R.string.update_permission_needed, Toast.LENGTH_LONG).show();
				startActivityForResult(settings, REQUEST_UNKNOWN_APP_SOURCES);
			} catch (Throwable ignored) {
				fail(R.string.update_settings_unavailable, false);
			}
			return;
		}
		try {
			// The installer runs in another process, so the file is shared through the
			// FileProvider authority with a read grant. preserveDownload is set before finish so
			// onDestroy does not remove the job and its file, and the saved state is cleared so
			// the next launch starts a fresh download.
			Uri fileUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), apkFile);
			Intent install = new Intent(Intent.ACTION_VIEW)
					.setDataAndType(fileUri, APK_MIME)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
			preserveDownload = true;
			clearDownloadState();
			finish();
		} catch (Throwable ignored) {
			fail(R.string.update_install_failed, false);
		}
	}

	/**
	 * The receiver holds this activity and is registered through version-specific helpers on API
	 * 26 and 33+; onDestroy unregisters it.
	 */
	private void registerCompletionReceiver() {
		receiver = new DownloadReceivers.DownloadCompleteReceiver(1, this);
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ReceiverSupport.ReceiverCompat.registerForApi33(this, receiver, filter);
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ReceiverSupport.ReceiverCompat.registerForApi26(this, receiver, filter);
		else registerReceiver(receiver, filter, null, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_UNKNOWN_APP_SOURCES) return;
		// Экран настроек не возвращает результат, поэтому разрешение проверяется заново.
		if (needsInstallPermission()) fail(R.string.update_permission_required, false);
		else onDownloadFinished();
	}

	/**
	 * Link checks come before any download work, and a bad link fails without cancelling, so an
	 * earlier recorded job is left alone.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_update);
		ShellUrls.applyEdgeInsets(this);
		updateStatus = findViewById(R.id.update_status);
		updateStatus.setText(R.string.update_preparing);
		findViewById(R.id.update_cancel).setOnClickListener(this::onCancelClicked);

		Uri link = getIntent() == null ? null : getIntent().getData();
		String encoded = link == null ? null : link.getQueryParameter("u");
		Uri downloadUrl = encoded == null || encoded.isEmpty() ? null : Uri.parse(encoded);
		expectedSha256 = normalizeSha256(link == null ? null : link.getQueryParameter("sha256"));
		if (!isTrustedApkUrl(downloadUrl) || expectedSha256 == null) {
			fail(R.string.update_bad_link, false);
			return;
		}

		DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		if (manager == null) {
			fail(R.string.update_download_unavailable, true);
			return;
		}
		// Registered before an existing job is inspected or a new one is enqueued.
		registerCompletionReceiver();

		SharedPreferences updatePrefs = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
		String safeUrl = downloadUrl.toString();
		long existingDownload = updatePrefs.getLong(STATE_ID, -1);
		// A saved job is reused only when its URL and hash match this link: a successful one goes
		// straight to verification, and a pending, running or paused one is left to finish. Failed
		// or unknown status falls through and is replaced.
		if (existingDownload >= 0 && sameDownload(updatePrefs.getString(STATE_URL, ""),
				updatePrefs.getString(STATE_SHA256, ""), safeUrl, expectedSha256)) {
			downloadId = existingDownload;
			int existingStatus = downloadStatus(manager, existingDownload);
			if (existingStatus == DownloadManager.STATUS_SUCCESSFUL) {
				onDownloadFinished();
				return;
			}
			if (existingStatus == DownloadManager.STATUS_PENDING
					|| existingStatus == DownloadManager.STATUS_RUNNING
					|| existingStatus == DownloadManager.STATUS_PAUSED) {
				Toast.makeText(this, getString(R.string.update_preparing), Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Прежняя загрузка не подходит: удаляем её вместе с файлом и начинаем заново.
		if (existingDownload >= 0) {
			try {
				manager.remove(existingDownload);
			} catch (Throwable ignored) {}
		}
		clearDownloadState();
		try {
			// Removing the leftover file means the later existence and length checks only see the
			// new download.
			File previous = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILE);
			if (previous.exists()) previous.delete();
		} catch (Throwable ignored) {}

		DownloadManager.Request request;
		try {
			request = new DownloadManager.Request(downloadUrl)
					.setTitle(getString(R.string.update_notification_title))
					.setMimeType(APK_MIME)
					.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
					.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, APK_FILE);
		} catch (Throwable ignored) {
			fail(R.string.update_failed, true);
			return;
		}
		try {
			// If the job state cannot be saved, the fresh job is removed at once so no download
			// runs that a relaunch could not find.
			downloadId = manager.enqueue(request);
			if (!updatePrefs.edit().putLong(STATE_ID, downloadId)
					.putString(STATE_URL, safeUrl)
					.putString(STATE_SHA256, expectedSha256).commit()) {
				try {
					manager.remove(downloadId);
				} catch (Throwable ignored) {}
				fail(R.string.update_failed, true);
				return;
			}
		} catch (Throwable ignored) {
			fail(R.string.update_failed, true);
			return;
		}
		Toast.makeText(this, getString(R.string.update_preparing), Toast.LENGTH_LONG).show();
	}

	/**
	 * shutdownNow interrupts a running hash, which sha256Matches turns into an IOException. The
	 * job is removed only when the activity is really finishing and nothing asked to preserve it,
	 * so a configuration change leaves the download running.
	 */
	@Override
	public void onDestroy() {
		verificationExecutor.shutdownNow();
		// Загрузка отменяется при закрытии экрана, если её не требуется сохранить.
		if (isFinishing() && !preserveDownload) cancelDownload();
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Throwable ignored) {}
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}

	/**
	 * On return to the screen, a finished, failed or vanished job is handled at once, since a
	 * broadcast arriving while paused was ignored; failed and -1 statuses end in fail inside
	 * onDownloadFinished, and pending jobs wait for the broadcast.
	 */
	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		if (downloadId >= 0 && !verifying) {
			try { // повторная проверка состояния загрузки при возврате на экран
				int downloadStatus = downloadStatus((DownloadManager) getSystemService(DOWNLOAD_SERVICE), downloadId);
				if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL
					|| downloadStatus == DownloadManager.STATUS_FAILED
					|| downloadStatus == -1) {
					onDownloadFinished();
				}
			} catch (RuntimeException ignored) {
				fail(R.string.update_failed, true);
			}
		}
	}
}
