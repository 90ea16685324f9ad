/*
 * Tests MainActivity's share, secure-screen and image clipboard channels through Host, acting as
 * the Dart side of the activity's engine. setUp registers SenderProvider, standing in for another
 * app, and writes its two files. Share tests send intents holding its content URIs and check what
 * getInitialShare returns or what the activity pushes with onShare. Clipboard tests check
 * copyImages and pasteImages against the system clipboard and a local HTTP server. A share is
 * parsed off the main thread, so tests wait on the private shareParsingInFlight flag, and
 * SenderProvider.gate can hold parsing in flight.
 */
package com.fenvovan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String SHARE = "openim.external_share/channel";
  private static final String CLIPBOARD = "openim.image_clipboard/channel";
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    // Registers the provider under its authority, so the content resolver reaches it when the
    // activity opens the shared URIs.
    Robolectric.buildContentProvider(SenderProvider.class).create(SenderProvider.AUTHORITY);
    File folder = new File(context.getFilesDir(), "sender");
    folder.mkdirs();
    // "image a" and "image b" are 7 bytes each, which is the size checked later.
    Files.write(new File(folder, "a.png").toPath(), bytes("image a"));
    Files.write(new File(folder, "b.png").toPath(), bytes("image b"));
  }

  @After
  public void tearDown() {
    // gate is static and outlives the test; left set, it would block every later read from
    // SenderProvider.
    SenderProvider.gate = null;
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private byte[] read(Uri uri) throws Exception {
    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
      return input.readAllBytes();
    }
  }

  /**
   * Reads the private flag by reflection, so renaming or retyping shareParsingInFlight in
   * MainActivity makes these tests fail with an AssertionError.
   */
  private static boolean parsing(MainActivity activity) {
    try {
      Field field = MainActivity.class.getDeclaredField("shareParsingInFlight");
      field.setAccessible(true);
      return field.getBoolean(activity);
    } catch (ReflectiveOperationException error) {
      throw new AssertionError(error);
    }
  }

  /** Starts MainActivity with a share and asks for it once parsing is done. */
  @SuppressWarnings("unchecked")
  private Map<String, Object> initialShare(Intent intent) throws Exception {
    ActivityController<MainActivity> controller = Host.start(intent);
    Host.until(() -> !parsing(controller.get()));
    BinaryMessenger dart = Host.dart(controller);
    Map<String, Object> share =
        (Map<String, Object>) Host.await(dart.call(SHARE, "getInitialShare", null)).value;
    assertNull(Host.await(dart.call(SHARE, "getInitialShare", null)).value);
    return share;
  }

  @Test
  @SuppressWarnings("unchecked")
  public void shareAtLaunchIsParsedIntoTheCache() throws Exception {
    // The text is padded with spaces and checked trimmed below; the stream points at
    // SenderProvider.
    Intent intent = new Intent(Intent.ACTION_SEND)
        .setType("image/png")
        .putExtra(Intent.EXTRA_TEXT, "  hello  ")
        .putExtra(Intent.EXTRA_STREAM, SenderProvider.uri("a.png"));
    Map<String, Object> share = initialShare(intent);
    assertEquals("android_intent", share.get("source"));
    assertEquals("hello", share.get("text"));
    List<Map<String, Object>> items = (List<Map<String, Object>>) share.get("items");
    assertEquals(1, items.size());
    Map<String, Object> item = items.get(0);
    File copy = new File((String) item.get("path"));
    // The shared file is copied into cache/external_share rather than read in place.
    assertEquals(new File(context.getCacheDir(), "external_share"), copy.getParentFile());
    assertArrayEquals(bytes("image a"), Files.readAllBytes(copy.toPath()));
    // fileName comes from the provider's display name, mimeType from its getType and size from the
    // 7 copied bytes.
    assertEquals("shared a.png", item.get("fileName"));
    assertEquals("image/png", item.get("mimeType"));
    assertEquals("image", item.get("type"));
    assertEquals(7L, item.get("size"));

    // Asked while parsing still runs: null now, and the share follows through onShare.
    SenderProvider.gate = new CountDownLatch(1);
    BinaryMessenger dart = Host.dart(Host.start(intent));
    // Asked while parsing is in flight, getInitialShare answers null rather than waiting.
    assertNull(Host.await(dart.call(SHARE, "getInitialShare", null)).value);
    SenderProvider.gate.countDown();
    // sent lists the calls the activity made on this channel and grows as they arrive, so the wait
    // below checks it again on each pass.
    List<MethodCall> sent = dart.sent(SHARE);
    Host.until(() -> !sent.isEmpty());
    assertEquals("onShare", sent.get(0).method);
    assertEquals("hello", ((Map<String, Object>) sent.get(0).arguments).get("text"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void multipleShareKeepsEachForeignUriOnce() throws Exception {
    // Four URIs: a.png twice, b.png and one on the app's own FileProvider authority. The duplicate
    // and the app's own URI are dropped, so two items remain, in first-seen order.
    ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
        SenderProvider.uri("a.png"),
        SenderProvider.uri("b.png"),
        SenderProvider.uri("a.png"),
        Uri.parse("content://com.fenvovan.app.fileProvider/clipboard_images/own.png")));
    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
        .setType("image/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    List<Map<String, Object>> items =
        (List<Map<String, Object>>) initialShare(intent).get("items");
    assertEquals(2, items.size());
    assertEquals("shared a.png", items.get(0).get("fileName"));
    assertEquals("shared b.png", items.get(1).get("fileName"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void shareWhileRunningIsPushedWithOnShare() throws Exception {
    ActivityController<MainActivity> controller = Host.start(new Intent(Intent.ACTION_MAIN));
    // A share delivered to a running activity goes out with onShare; getInitialShare plays no
    // part.
    controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "later"));
    List<MethodCall> sent = Host.dart(controller).sent(SHARE);
    Host.until(() -> !sent.isEmpty());
    assertEquals("onShare", sent.get(0).method);
    assertEquals("later", ((Map<String, Object>) sent.get(0).arguments).get("text"));
  }

  @Test
  public void setSecureTogglesFlagSecure() throws Exception {
    ActivityController<MainActivity> controller = Host.start(new Intent(Intent.ACTION_MAIN));
    BinaryMessenger dart = Host.dart(controller);
    String channel = "openim.secure_screen/channel";
    // Each call sets or clears FLAG_SECURE on the activity's window.
    Host.await(dart.call(channel, "setSecure", Map.of("enabled", true)));
    int flags = controller.get().getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    Host.await(dart.call(channel, "setSecure", Map.of("enabled", false)));
    flags = controller.get().getWindow().getAttributes().flags;
    assertEquals(0, flags & WindowManager.LayoutParams.FLAG_SECURE);
    // Unknown methods on this channel answer notImplemented.
    assertTrue(Host.await(dart.call(channel, "other", null)).notImplemented);
  }

  @Test
  public void copyImagesPutsProviderUrisOnTheClipboard() throws Exception {
    // Port 0 lets the system pick a free port, read back below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = bytes("from http");
      boolean found = exchange.getRequestURI().getPath().equals("/image.png");
      // Only /image.png exists; any other path gets 404, and length -1 means no body.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      if (found) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      String http = "http://127.0.0.1:" + server.getAddress().getPort();
      File first = new File(context.getFilesDir(), "first.png");
      File second = new File(context.getFilesDir(), "second.png");
      Files.write(first.toPath(), bytes("first"));
      Files.write(second.toPath(), bytes("second"));
      BinaryMessenger dart = Host.dart(Host.start(new Intent(Intent.ACTION_MAIN)));
      List<String> sources =
          List.of(first.getPath(), Uri.fromFile(second).toString(), http + "/image.png");
      assertEquals(true, Host.await(dart.call(CLIPBOARD, "copyImages", Map.of("sources", sources))).value);

      ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
      ClipData clip = clipboard.getPrimaryClip();
      assertEquals(3, clip.getItemCount());
      String[] expected = {"first", "second", "from http"};
      for (int index = 0; index < 3; index++) {
        Uri uri = clip.getItemAt(index).getUri();
        // Every clip item is a URI on the app's FileProvider, whose content matches its source in
        // order.
        assertEquals("com.fenvovan.app.fileProvider", uri.getAuthority());
        assertArrayEquals(bytes(expected[index]), read(uri));
      }

      // An empty source list copies nothing and answers false.
      assertEquals(false, Host.await(dart.call(CLIPBOARD, "copyImages", Map.of("sources", List.of()))).value);
      for (String bad : List.of(new File(context.getFilesDir(), "missing.png").getPath(), http + "/gone.png")) {
        Map<String, Object> arguments = Map.of("sources", List.of(first.getPath(), bad));
        assertEquals(false, Host.await(dart.call(CLIPBOARD, "copyImages", arguments)).value);
        // One missing file or 404 among the sources fails the whole call, and the clipboard keeps
        // the same ClipData object.
        assertSame(clip, clipboard.getPrimaryClip());
      }
    } finally {
      // In finally, so the server stops even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  public void pasteImagesCopiesImageClipsIntoTheCache() throws Exception {
    File first = new File(context.getFilesDir(), "first.png");
    Files.write(first.toPath(), bytes("first"));
    BinaryMessenger dart = Host.dart(Host.start(new Intent(Intent.ACTION_MAIN)));
    Host.await(dart.call(CLIPBOARD, "copyImages", Map.of("sources", List.of(first.getPath()))));
    ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
    ClipData clip = clipboard.getPrimaryClip();
    // Adds a foreign provider URI beside the app's own one, so paste has to read both authorities.
    clip.addItem(new ClipData.Item(SenderProvider.uri("b.png")));
    clipboard.setPrimaryClip(clip);

    // Each clip item is copied into cache/pasted_clipboard_images, and the paths come back in clip
    // order.
    List<String> paths = (List<String>) Host.await(dart.call(CLIPBOARD, "pasteImages", null)).value;
    assertEquals(2, paths.size());
    File folder = new File(context.getCacheDir(), "pasted_clipboard_images");
    String[] expected = {"first", "image b"};
    for (int index = 0; index < 2; index++) {
      File copy = new File(paths.get(index));
      assertEquals(folder, copy.getParentFile());
      assertArrayEquals(bytes(expected[index]), Files.readAllBytes(copy.toPath()));
    }

    // A clip with no image URIs gives an empty list, not null.
    clipboard.setPrimaryClip(ClipData.newPlainText("text", "not an image"));
    assertEquals(List.of(), Host.await(dart.call(CLIPBOARD, "pasteImages", null)).value);
  }
}
