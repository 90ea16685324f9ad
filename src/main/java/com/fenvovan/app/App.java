/*
 * Installs a process-wide uncaught-exception handler when the application starts, writes each
 * Java-level crash as a single JSON object file under filesDir/crash_reports, then hands the
 * throwable to the handler installed before it. Crashes whose cause chain holds a dead-system
 * exception are not written. Crashes whose chain mentions a FlutterJNI detach are logged, and the
 * process is killed instead of being passed on. Before each write the directory is trimmed so the
 * new file makes at most 20 .json files. The JSON text is assembled by hand with its own string
 * escaping.
 */
package com.fenvovan.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 崩溃日志采集。
 *
 * <p>在 JVM 层拦截 uncaughtException，把栈和关键设备信息同步写到 {@code filesDir/crash_reports/} 下。
 *
 * <p>只捕获 **Java/Kotlin 层异常**。
 */
public class App extends Application {
  private static final String TAG = "App";
  static final String CRASH_DIR = "crash_reports";
  private static final int MAX_STACK_CHARS = 60_000;
  private static final int MAX_CRASH_FILES = 20;

  @Override
  public void onCreate() {
    super.onCreate();
    // Installing at application start lets crashes from any thread started later reach the
    // handler.
    installCrashHandler();
  }

  private void installCrashHandler() {
    // The earlier handler is captured before replacement so it still runs after the file is
    // written.
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(
        (thread, throwable) -> {
          // Any failure while recording is only logged, so the handler chain below is still
          // reached.
          try {
            if (!isDeadSystemCrash(throwable)) {
              writeCrashFile(thread, throwable);
            }
          } catch (Throwable err) {
            Log.e(TAG, "write crash file failed", err);
          }
          // In this case the earlier handler never runs; the process kills itself and exits with
          // code 10.
          if (isFlutterEngineDetachRace(throwable)) {
            Log.e(TAG, "suppressed flutter engine detach race crash", throwable);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
            return;
          }
          // With no earlier handler, the lambda simply returns.
          if (previous != null) previous.uncaughtException(thread, throwable);
        });
  }

  private static boolean isDeadSystemCrash(Throwable throwable) {
    Throwable current = throwable;
    // At most eight links of the cause chain are checked, which also bounds the loop if causes
    // form a cycle.
    for (int depth = 0; depth < 8 && current != null; depth++, current = current.getCause()) {
      // Matching by class name needs no direct reference to either exception class.
      String name = current.getClass().getName();
      if (name.equals("android.os.DeadSystemException")
          || name.equals("android.os.DeadSystemRuntimeException")) {
        return true;
      }
    }
    return false;
  }

  private static boolean isFlutterEngineDetachRace(Throwable throwable) {
    Throwable current = throwable;
    for (int depth = 0; depth < 8 && current != null; depth++, current = current.getCause()) {
      String message = current.getMessage();
      if (message != null && message.contains("FlutterJNI is not attached to native")) {
        return true;
      }
    }
    return false;
  }

  private void writeCrashFile(Thread thread, Throwable throwable) {
    File dir = new File(getFilesDir(), CRASH_DIR);
    // If the directory cannot be created, the crash is not recorded.
    if (!dir.exists() && !dir.mkdirs()) return;

    // Trimming runs before the write, so the new file is never among those deleted.
    trimOldFiles(dir);

    StringWriter sw = new StringWriter();
    throwable.printStackTrace(new PrintWriter(sw));
    String stack = sw.toString();
    // Cuts the stack to 60,000 characters before the thread line is prefixed.
    if (stack.length() > MAX_STACK_CHARS) {
      stack = stack.substring(0, MAX_STACK_CHARS);
    }

    String appVersion = "";
    String buildNumber = "";
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      appVersion = info.versionName == null ? "" : info.versionName;
      // The int versionCode is read here, so any major-version bits are not included.
      buildNumber = String.valueOf(info.versionCode);
    } catch (Exception ignored) {
      // ignore — 只是追加诊断字段
    }

    long occurredAt = System.currentTimeMillis();
    String json =
        "{"
            + "\"errorType\":\"android_java\","
            + "\"fatal\":true,"
            + "\"errorSummary\":"
            + jsonString(truncate(String.valueOf(throwable), 500))
            + ","
            + "\"stackTrace\":"
            + jsonString("thread: " + thread.getName() + "\n" + stack)
            + ","
            + "\"platform\":\"android\","
            + "\"brand\":"
            + jsonString(Build.BRAND)
            + ","
            + "\"model\":"
            + jsonString(Build.MODEL)
            + ","
            + "\"osVersion\":"
            + jsonString("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
            + ","
            + "\"appVersion\":"
            + jsonString(appVersion)
            + ","
            + "\"buildNumber\":"
            + jsonString(buildNumber)
            + ","
            + "\"occurredAt\":"
            + occurredAt
            + "}";

    File outFile = new File(dir, "crash_" + occurredAt + ".json");
    try (FileOutputStream out = new FileOutputStream(outFile)) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
      // Syncing pushes the bytes to disk before the process dies.
      out.getFD().sync();
    } catch (Exception err) {
      Log.e(TAG, "flush crash file failed", err);
    }
  }

  private void trimOldFiles(File dir) {
    // Only .json files count. Below 20 nothing is deleted; otherwise the oldest by modification
    // time go first, e.g. 25 files delete 6, leaving 19 so the next write makes 20.
    File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
    if (files == null || files.length < MAX_CRASH_FILES) return;
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    int toDelete = files.length - (MAX_CRASH_FILES - 1);
    for (int i = 0; i < toDelete; i++) {
      //noinspection ResultOfMethodCallIgnored
      files[i].delete();
    }
  }

  /**
   * Null becomes an empty string; otherwise at most max leading characters are kept.
   */
  private static String truncate(String value, int max) {
    if (value == null) return "";
    return value.length() <= max ? value : value.substring(0, max);
  }

  private static String jsonString(String value) {
    if (value == null) return "\"\"";
    StringBuilder sb = new StringBuilder(value.length() + 16);
    sb.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '"':
          sb.append("\\\"");
          break;
        case '\\':
          sb.append("\\\\");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\t':
          sb.append("\\t");
          break;
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    sb.append('"');
    return sb.toString();
  }
}
