package com.fenvovan.app;

import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app, for the README's start command; an example, not a test. Robolectric creates App
 * from the manifest and starts MainActivity, with an ACTION_SEND text share when -Dshare.text=...
 * is given and with the launcher intent otherwise. Then, as the Dart side, it asks for the initial
 * share and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  private static final String CHANNEL = "openim.external_share/channel";

  @Test
  public void start() throws Exception {
    String text = System.getProperty("share.text");
    Intent intent = text == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    BinaryMessenger dart = Host.dart(Host.start(intent));
    BinaryMessenger.Reply reply = Host.await(dart.call(CHANNEL, "getInitialShare", null));
    System.out.println("getInitialShare: " + reply.value);
    // A share still being parsed when Dart asked arrives next, through onShare.
    List<MethodCall> sent = dart.sent(CHANNEL);
    if (reply.value == null && text != null) {
      Host.until(() -> !sent.isEmpty());
      System.out.println("onShare: " + sent.get(0).arguments);
    }
  }
}
