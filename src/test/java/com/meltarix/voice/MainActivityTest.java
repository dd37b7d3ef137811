/*
 * Robolectric tests drive MainActivity through its bridge WebView and the shadowed
 * DownloadManager. Each test builds a fresh activity with launch(), queues downloads through the
 * "AndroidUpdate" JavaScript interface, marks them successful with succeed(), then broadcasts
 * completion with completeDownload() and inspects the activity it started. The tests cover the
 * loaded URL, the microphone prompt, the queued request fields and which completion broadcasts
 * open the installer.
 */
package com.meltarix.voice;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.app.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String APK = "application/vnd.android.package-archive";
  private final Application app = RuntimeEnvironment.getApplication();
  private final DownloadManager downloads = app.getSystemService(DownloadManager.class);

  private ActivityController<MainActivity> launch() {
    // Registers a current WebView package on every launch, before setup() runs the activity's
    // lifecycle.
    var webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  private long downloadLatestApk(MainActivity activity) throws Exception {
    // The interface object's type isn't visible to the test, so its method is found and invoked by
    // reflection.
    Object update = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AndroidUpdate");
    update.getClass().getMethod("downloadLatestApk").invoke(update);
    // Treats request ids as sequential from zero: after the first enqueue the id is 0, after the
    // second 1.
    return shadowOf(downloads).getRequestCount() - 1;
  }

  private long succeed(long id) {
    shadowOf(shadowOf(downloads).getRequest(id)).setStatus(STATUS_SUCCESSFUL);
    return id;
  }

  private Intent completeDownload(long id) {
    app.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id));
    // Broadcast receivers run on the main looper, so it must be drained before checking for a
    // started activity.
    ShadowLooper.idleMainLooper();
    // Returns null when the receiver started nothing, which the negative cases assert.
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void startsWithBridgeWebView() {
    var webView = launch().get().getBridge().getWebView();
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidUpdate"));
    assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
    // Second start, data kept.
    assertNotNull(launch().get().getBridge().getWebView());
  }

  @Test
  public void asksForMicrophoneOnlyWhenNotGranted() {
    // Permission isn't granted yet here, so the first launch must request it with code 1001.
    var request = shadowOf(launch().get()).getLastRequestedPermission();
    assertEquals(1001, request.requestCode);
    assertArrayEquals(new String[] { RECORD_AUDIO }, request.requestedPermissions);
    shadowOf(app).grantPermissions(RECORD_AUDIO);
    // After granting, a new launch must not ask again.
    assertNull(shadowOf(launch().get()).getLastRequestedPermission());
  }

  @Test
  public void updateQueuesApkDownload() throws Exception {
    var request = shadowOf(shadowOf(downloads).getRequest(downloadLatestApk(launch().get())));
    assertEquals(1, shadowOf(downloads).getRequestCount());
    assertEquals("https://app-updates.example/download", request.getUri().toString());
    assertEquals(APK, request.getMimeType());
    assertEquals("AI Voice Translator", request.getTitle());
    assertEquals("Mengunduh update aplikasi...", request.getDescription());
    assertEquals(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    assertTrue(request.getDestination().getPath().endsWith("/Download/AI-Voice-Translator.apk"));
  }

  @Test
  public void completedDownloadOpensInstallerForItsIdOnly() throws Exception {
    shadowOf(app).grantPermissions(RECORD_AUDIO);
    MainActivity activity = launch().get();
    long old = downloadLatestApk(activity);
    long id = downloadLatestApk(activity);
    // The request still has its default status, so the completion is ignored.
    assertNull("not yet downloaded", completeDownload(id));
    succeed(id);
    // The old download is successful but is not the latest queued id, so it must not open the
    // installer either.
    assertNull("another download", completeDownload(succeed(old)));
    // Only the latest id, now successful, yields the install intent.
    Intent install = completeDownload(id);
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(downloads.getUriForDownloadedFile(id), install.getData());
    assertEquals(APK, install.getType());
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
  }

  @Test
  public void destroyedActivityNoLongerHearsDownloads() throws Exception {
    shadowOf(app).grantPermissions(RECORD_AUDIO);
    ActivityController<MainActivity> controller = launch();
    long id = succeed(downloadLatestApk(controller.get()));
    // After destroy, a completion for a successful download must start no activity.
    controller.destroy();
    assertNull(completeDownload(id));
  }
}
