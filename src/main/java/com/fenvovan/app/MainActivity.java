/*
 * Hosts the Flutter UI and registers three method channels plus a package-update channel on the
 * engine. The share channel delivers incoming send intents: handleShareIntent parses each one on a
 * single-thread executor and posts the result to the main thread, where it is either pushed as
 * onShare or held until Flutter calls getInitialShare. The clipboard channel copies image sources
 * into one cache folder and places FileProvider URIs on the clipboard, or copies clipboard image
 * URIs into another folder and returns their paths. The secure-screen channel toggles FLAG_SECURE
 * on the window.
 */
package com.fenvovan.app;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends FlutterFragmentActivity {
  private static final String TAG = "MainActivity";
  private static final String EXTERNAL_SHARE_CHANNEL = "openim.external_share/channel";
  private static final String SECURE_SCREEN_CHANNEL = "openim.secure_screen/channel";
  private static final String IMAGE_CLIPBOARD_CHANNEL = "openim.image_clipboard/channel";

  /**
   * A single worker thread runs share parsing and both clipboard copies, so these jobs never
   * overlap and they finish in the order they were submitted.
   */
  private final ExecutorService shareExecutor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private MethodChannel externalShareChannel;
  /**
   * A parsed share waiting for Flutter's getInitialShare call; it is handed out once and then
   * cleared.
   */
  private Map<String, Object> pendingInitialShare;
  /**
   * True from the moment a parse is submitted until its result is posted back to the main thread.
   */
  private boolean shareParsingInFlight;
  /**
   * Records that getInitialShare arrived while a parse was still running, so the finished result
   * is pushed through onShare instead of waiting for another call.
   */
  private boolean initialShareRequested;
  private AndroidPackageUpdateChannel packageUpdateChannel;

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    packageUpdateChannel = new AndroidPackageUpdateChannel(
        this,
        flutterEngine.getDartExecutor().getBinaryMessenger());

    externalShareChannel = new MethodChannel(
        flutterEngine.getDartExecutor().getBinaryMessenger(),
        EXTERNAL_SHARE_CHANNEL
    );
    externalShareChannel.setMethodCallHandler(this::onExternalShareMethodCall);

    MethodChannel secureScreenChannel = new MethodChannel(
        flutterEngine.getDartExecutor().getBinaryMessenger(),
        SECURE_SCREEN_CHANNEL
    );
    secureScreenChannel.setMethodCallHandler(this::onSecureScreenMethodCall);

    MethodChannel imageClipboardChannel = new MethodChannel(
        flutterEngine.getDartExecutor().getBinaryMessenger(),
        IMAGE_CLIPBOARD_CHANNEL
    );
    imageClipboardChannel.setMethodCallHandler(this::onImageClipboardMethodCall);

    // The launch intent counts as a cold start: its parsed share is held for getInitialShare
    // unless Flutter asked for it while parsing was still running.
    handleShareIntent(getIntent(), false);
  }

  private void onImageClipboardMethodCall(MethodCall call, MethodChannel.Result result) {
    if ("pasteImages".equals(call.method)) {
      pasteImagesFromClipboard(result);
      return;
    }
    if (!"copyImages".equals(call.method)) {
      result.notImplemented();
      return;
    }
    // Each source string is read by copyImageSource as an http(s) URL, a content URI, a file URI
    // or a plain file path.
    List<String> sources = call.argument("sources");
    if (sources == null || sources.isEmpty()) {
      result.success(false);
      return;
    }
    // Downloads and copies run on the worker thread, and the clipboard and the result are touched
    // only in the posted block. A failure in any one source aborts the whole copy and reports
    // false.
    shareExecutor.execute(() -> {
      try {
        ArrayList<Uri> uris = cacheClipboardImages(sources);
        mainHandler.post(() -> {
          if (uris.isEmpty()) {
            result.success(false);
            return;
          }
          ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          ClipData clipData = new ClipData(
              new ClipDescription("Images", new String[]{"image/*"}),
              new ClipData.Item(uris.get(0)));
          for (int index = 1; index < uris.size(); index++) {
            clipData.addItem(new ClipData.Item(uris.get(index)));
          }
          clipboard.setPrimaryClip(clipData);
          result.success(true);
        });
      } catch (Exception error) {
        Log.e(TAG, "Failed to copy images", error);
        mainHandler.post(() -> result.success(false));
      }
    });
  }

  private void pasteImagesFromClipboard(@NonNull MethodChannel.Result result) {
    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    ClipData clipData = clipboard.getPrimaryClip();
    if (clipData == null || clipData.getItemCount() == 0 ||
        !clipData.getDescription().hasMimeType("image/*")) {
      result.success(new ArrayList<String>());
      return;
    }
    ArrayList<Uri> uris = new ArrayList<>();
    for (int index = 0; index < clipData.getItemCount(); index++) {
      Uri uri = clipData.getItemAt(index).getUri();
      if (uri != null) {
        uris.add(uri);
      }
    }
    if (uris.isEmpty()) {
      result.success(new ArrayList<String>());
      return;
    }
    shareExecutor.execute(() -> {
      ArrayList<String> paths = new ArrayList<>();
      try {
        File cacheDirectory = new File(getCacheDir(), "pasted_clipboard_images");
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
          throw new IllegalStateException("Unable to create pasted image cache");
        }
        // Earlier pasted copies are deleted first, so the paths returned by a previous paste stop
        // existing once a new paste starts.
        File[] cachedFiles = cacheDirectory.listFiles();
        if (cachedFiles != null) {
          for (File cachedFile : cachedFiles) {
            cachedFile.delete();
          }
        }
        for (int index = 0; index < uris.size(); index++) {
          Uri sourceUri = uris.get(index);
          String mimeType = getContentResolver().getType(sourceUri);
          // The MIME type picks the file extension; for example, image/jpeg gives jpg. A missing
          // or unknown type falls back to png.
          String extension = mimeType == null
              ? null
              : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
          if (extension == null || extension.isEmpty()) {
            extension = "png";
          }
          // nanoTime combined with the index keeps file names distinct within one paste and across
          // pastes.
          File destinationFile = new File(
              cacheDirectory,
              "pasted_" + System.nanoTime() + "_" + index + "." + extension);
          try (
              InputStream inputStream = getContentResolver().openInputStream(sourceUri);
              FileOutputStream outputStream = new FileOutputStream(destinationFile)
          ) {
            if (inputStream == null) {
              continue;
            }
            byte[] buffer = new byte[16 * 1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
              outputStream.write(buffer, 0, length);
            }
          }
          // A copy with zero bytes is deleted rather than returned.
          if (destinationFile.length() > 0)
            paths.add(destinationFile.getAbsolutePath());
          else
            destinationFile.delete();
        }
      } catch (Exception error) {
        Log.e(TAG, "Failed to paste images", error);
        // On any failure the whole list is emptied, even for images already copied, so Flutter
        // receives either all paths or none.
        paths.clear();
      }
      mainHandler.post(() -> result.success(paths));
    });
  }

  /**
   * Clears earlier clipboard copies first, so URIs from a previous copy stop resolving once a new
   * copy starts. Every source is saved with a .png name, whatever its actual format, and exposed
   * through the packageName.fileProvider authority.
   */
  private ArrayList<Uri> cacheClipboardImages(@NonNull List<String> sources) throws Exception {
    File cacheDirectory = new File(getCacheDir(), "clipboard_images");
    if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
      throw new IllegalStateException("Unable to create clipboard cache");
    }
    File[] cachedFiles = cacheDirectory.listFiles();
    if (cachedFiles != null) {
      for (File cachedFile : cachedFiles) {
        cachedFile.delete();
      }
    }
    ArrayList<Uri> uris = new ArrayList<>();
    for (int index = 0; index < sources.size(); index++) {
      File destinationFile = new File(
          cacheDirectory,
          "image_" + System.nanoTime() + "_" + index + ".png");
      copyImageSource(sources.get(index), destinationFile);
      uris.add(FileProvider.getUriForFile(
          this,
          getPackageName() + ".fileProvider",
          destinationFile));
    }
    return uris;
  }

  /**
   * Opens the source by its scheme: http and https through HttpURLConnection with a 15 s connect
   * timeout and a 30 s read timeout, content through the resolver, file URIs by their path, and
   * anything else, including a string with no scheme, as a plain file path.
   */
  private void copyImageSource(@NonNull String source, @NonNull File destinationFile) throws Exception {
    Uri sourceUri = Uri.parse(source);
    String scheme = sourceUri.getScheme();
    HttpURLConnection connection = null;
    InputStream sourceStream;
    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
      connection = (HttpURLConnection) new URL(source).openConnection();
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(30_000);
      connection.setInstanceFollowRedirects(true);
      connection.setRequestProperty("User-Agent", "SampleChat-Android");
      try {
        int statusCode = connection.getResponseCode();
        // Only 2xx responses are accepted. A 304 or a 404 throws here, and the caller then reports
        // false for the whole copy.
        if (statusCode < 200 || statusCode >= 300) {
          throw new IllegalStateException("Image download failed with HTTP " + statusCode);
        }
        sourceStream = connection.getInputStream();
      } catch (Exception error) {
        // The finally below is not reached yet, so the connection is released here.
        connection.disconnect();
        throw error;
      }
    } else if ("content".equalsIgnoreCase(scheme)) {
      sourceStream = getContentResolver().openInputStream(sourceUri);
      if (sourceStream == null) throw new IllegalStateException("Unable to read image URI");
    } else {
      sourceStream = new FileInputStream("file".equalsIgnoreCase(scheme) ? sourceUri.getPath() : source);
    }
    // Moving the stream into try-with-resources closes it whichever branch opened it; the finally
    // block then disconnects the HTTP connection if one was opened.
    try (
        InputStream inputStream = sourceStream;
        FileOutputStream outputStream = new FileOutputStream(destinationFile)
    ) {
      byte[] buffer = new byte[16 * 1024];
      int length;
      while ((length = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, length);
      }
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  @Override
  protected void onNewIntent(@NonNull Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest share rather than the launch
    // intent.
    setIntent(intent);
    // A warm start means Flutter is already running, so the parsed share is pushed straight
    // through onShare.
    handleShareIntent(intent, true);
  }

  private void onExternalShareMethodCall(
      @NonNull MethodCall call,
      @NonNull MethodChannel.Result result
  ) {
    // A held share is returned once and then cleared. If parsing is still running, the call
    // returns null right away and marks the request, so handleShareIntent pushes the result
    // through onShare when it is ready.
    if ("getInitialShare".equals(call.method)) {
      if (pendingInitialShare != null) {
        result.success(pendingInitialShare);
        pendingInitialShare = null;
      } else {
        if (shareParsingInFlight) {
          initialShareRequested = true;
        }
        result.success(null);
      }
    } else {
      result.notImplemented();
    }
  }

  private void onSecureScreenMethodCall(
      @NonNull MethodCall call,
      @NonNull MethodChannel.Result result
  ) {
    if (!"setSecure".equals(call.method)) {
      result.notImplemented();
      return;
    }

    // A missing or null enabled argument counts as false and clears the flag.
    Boolean enabled = call.argument("enabled");
    runOnUiThread(() -> {
      if (Boolean.TRUE.equals(enabled)) {
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
      // The reply is sent only after the window flag has been changed on the UI thread.
      result.success(null);
    });
  }

  private void handleShareIntent(Intent intent, boolean isWarmStart) {
    String action = intent.getAction();
    // Only send and send-multiple intents are parsed; any other action leaves the pending share
    // state untouched.
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      return;
    }

    // Set before the job is submitted, so a getInitialShare call that arrives during parsing gets
    // recorded.
    shareParsingInFlight = true;
    shareExecutor.execute(() -> {
      Map<String, Object> parsedShare = null;
      try {
        // Any exception, a failed file copy included, leaves parsedShare null, and the share is
        // then dropped.
        parsedShare = ExternalShareHelper.parseIntent(this, intent);
      } catch (Exception error) {
        Log.e(TAG, "Failed to handle shared intent", error);
      }

      Map<String, Object> finalParsedShare = parsedShare;
      mainHandler.post(() -> {
        shareParsingInFlight = false;
        if (finalParsedShare == null) {
          // A failed parse also clears a recorded request, so that request will not be applied to
          // a later share.
          initialShareRequested = false;
          return;
        }

        // The share is pushed when Flutter is known to be listening, which means a warm start or
        // an earlier getInitialShare; otherwise it is held. For example, on a cold start with no
        // request yet, it waits for getInitialShare. A newer held share replaces one that was
        // never fetched.
        boolean hasFlutterRequest = isWarmStart || initialShareRequested;
        initialShareRequested = false;
        if (hasFlutterRequest) {
          // If the channel is null, the share falls through and is held for getInitialShare
          // instead.
          if (externalShareChannel != null) {
            externalShareChannel.invokeMethod("onShare", finalParsedShare);
            return;
          }
        }
        pendingInitialShare = finalParsedShare;
      });
    });
  }

  @Override
  protected void onDestroy() {
    // shutdown lets jobs already queued finish but accepts no new ones.
    shareExecutor.shutdown();
    if (packageUpdateChannel != null) {
      packageUpdateChannel.close();
    }
    super.onDestroy();
  }
}
