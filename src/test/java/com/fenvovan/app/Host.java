package com.fenvovan.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The host's part for the tests and the start: starts MainActivity and waits for its answers. */
final class Host {
  private Host() {}

  /** Starts MainActivity from the manifest with intent, as the launcher or a share would. */
  static ActivityController<MainActivity> start(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** The Dart side of the activity's channels. */
  static BinaryMessenger dart(ActivityController<MainActivity> controller) {
    return controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
  }

  /** Runs the main looper until done holds; background work posts its results there. */
  static void until(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(5)) {
      if (System.currentTimeMillis() > end) fail("timed out waiting for the app");
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static BinaryMessenger.Reply await(BinaryMessenger.Reply reply) throws InterruptedException {
    until(() -> reply.answered);
    return reply;
  }
}
