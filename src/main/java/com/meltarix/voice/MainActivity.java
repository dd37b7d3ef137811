/*
 * Hosts the Capacitor web app, lets its page play media without a tap, and asks for microphone
 * access at start. It also exposes a JavaScript object, "AndroidUpdate", whose call queues an APK
 * download. The bridge stores that download's id in a field. The completion receiver, registered
 * in onCreate and removed in onDestroy, compares each finished download with that id and opens the
 * package installer only on a match.
 */
package com.meltarix.voice;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private static final String DOWNLOAD_COMPLETE_RECEIVER = "AI_VOICE_TRANSLATOR_DOWNLOAD_COMPLETE";
  private static final int MICROPHONE_PERMISSION_REQUEST = 1001;

  /**
   * Id of the last queued APK download, or -1 before any is queued.
   */
  private long apkDownloadId = -1;

  // Opens the package installer once our APK download has finished.
  private final BroadcastReceiver apkDownloadReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      long downloadedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
      // Completions with any other id are ignored.
      if (downloadedId != apkDownloadId) return;
      DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
      if (manager == null) return;
      // A null URI means the download did not finish successfully, so no installer is started.
      Uri apkUri = manager.getUriForDownloadedFile(downloadedId);
      if (apkUri == null) return;
      Intent installIntent = new Intent(Intent.ACTION_VIEW);
      installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
      // Lets the installer read the download's content URI.
      installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(installIntent);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = getBridge().getWebView();
    if (webView != null) {
      WebSettings settings = webView.getSettings();
      settings.setMediaPlaybackRequiresUserGesture(false);
      // The page calls this object by name, for example window.AndroidUpdate.downloadLatestApk().
      webView.addJavascriptInterface(new ApkUpdateBridge(), "AndroidUpdate");
    }
    registerApkDownloadReceiver();
    requestMicrophonePermission();
  }

  private void registerApkDownloadReceiver() {
    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    registerReceiver(apkDownloadReceiver, filter, Context.RECEIVER_EXPORTED);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
    // that case is swallowed here.
    try {
      unregisterReceiver(apkDownloadReceiver);
    } catch (IllegalArgumentException ignored) {
    }
  }

  private void requestMicrophonePermission() {
    // Asks only when the permission is not yet granted.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, MICROPHONE_PERMISSION_REQUEST);
    }
  }

  // Exposed to the web app so it can trigger an APK update download.
  private class ApkUpdateBridge {
    @JavascriptInterface
    public void downloadLatestApk() {
      // JavascriptInterface methods run off the UI thread. Posting here writes apkDownloadId on
      // the main thread, where the receiver reads it.
      runOnUiThread(() -> {
        Uri apkUri = Uri.parse("https://app-updates.example/download");
        DownloadManager.Request request = new DownloadManager.Request(apkUri);
        request.setTitle("AI Voice Translator");
        request.setDescription("Mengunduh update aplikasi...");
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "AI-Voice-Translator.apk");
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Each call replaces the stored id, so only the newest download opens the installer.
        if (manager != null) apkDownloadId = manager.enqueue(request);
      });
    }
  }
}
