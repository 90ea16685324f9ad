package com.fenvovan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.DeadSystemException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppTest {
  private final List<Throwable> handedOn = new ArrayList<>();
  private Thread.UncaughtExceptionHandler original;
  private File crashDir;

  @Before
  public void createApp() {
    original = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
    // Robolectric creates App from the manifest here, after the handler above is in place.
    crashDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), App.CRASH_DIR);
  }

  @After
  public void restoreHandler() {
    Thread.setDefaultUncaughtExceptionHandler(original);
  }

  private static void crash(Throwable error) {
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
  }

  @Test
  public void uncaughtExceptionIsReportedAndHandedOn() throws Exception {
    Throwable error = new IllegalStateException("say \"hi\"\nthen\u0001stop");
    crash(error);
    File[] reports = crashDir.listFiles();
    assertEquals(1, reports.length);
    String json = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
    // JSON allows no raw control characters; Android's parser would accept them.
    assertFalse(json.chars().anyMatch(c -> c < 0x20));
    JSONObject report = new JSONObject(json);
    assertEquals("crash_" + report.getLong("occurredAt") + ".json", reports[0].getName());
    assertEquals("android_java", report.getString("errorType"));
    assertTrue(report.getBoolean("fatal"));
    assertEquals(error.toString(), report.getString("errorSummary"));
    String thread = "thread: " + Thread.currentThread().getName() + "\n" + error;
    assertTrue(report.getString("stackTrace").startsWith(thread));
    assertEquals("android", report.getString("platform"));
    assertEquals(Build.BRAND, report.getString("brand"));
    assertEquals(Build.MODEL, report.getString("model"));
    assertEquals("Android " + Build.VERSION.RELEASE + " (API 35)", report.getString("osVersion"));
    assertEquals("1.0.0", report.getString("appVersion"));
    assertEquals("1", report.getString("buildNumber"));
    assertEquals(List.of(error), handedOn);

    // A dead system service at the eighth link of the cause chain writes no report.
    Throwable dead = new DeadSystemException();
    for (int link = 1; link < 8; link++) {
      dead = new RuntimeException(dead);
    }
    crash(dead);
    assertEquals(1, crashDir.list().length);
    assertEquals(List.of(error, dead), handedOn);
  }

  @Test
  public void onlyTheNewestTwentyReportsAreKept() throws Exception {
    crashDir.mkdirs();
    for (int index = 0; index < 20; index++) {
      File old = new File(crashDir, "crash_" + index + ".json");
      Files.write(old.toPath(), new byte[] {'{', '}'});
      old.setLastModified(1_000_000L * (index + 1));
    }
    crash(new RuntimeException("newest"));
    assertEquals(20, crashDir.list().length);
    assertFalse(new File(crashDir, "crash_0.json").exists());
    assertTrue(new File(crashDir, "crash_1.json").exists());
  }
}
