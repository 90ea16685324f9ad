/*
 * Serves a Flutter method channel that reports the installed app's identity and checks a
 * downloaded APK before it is installed. Each call runs on one background thread, and its reply is
 * posted back to the main thread. "identity" returns a persisted installation UUID, the package
 * name, the SHA-256 of the single signing certificate, version and device data. "verifyApk" parses
 * the archive and compares package name, signer digest, version code and minimum SDK against both
 * the installed app and the caller's expected values, throwing on the first mismatch. Every
 * failure reaches Dart with one error code plus the exception message.
 */
package com.fenvovan.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AndroidPackageUpdateChannel {
  private final Context context;
  private final MethodChannel channel;
  /**
   * A single worker keeps package-manager and file I/O off the platform thread and runs calls one
   * at a time, so two identity calls cannot both create the id file.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * MethodChannel results are answered through this main-looper handler, never from the worker
   * thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  AndroidPackageUpdateChannel(Context context, BinaryMessenger messenger) {
    // The application context is kept so the channel does not hold on to an activity.
    this.context = context.getApplicationContext();
    channel = new MethodChannel(messenger, "openim.app_update/channel");
    channel.setMethodCallHandler((call, result) -> executor.execute(() -> {
      try {
        final Object value;
        if ("identity".equals(call.method)) {
          value = identity();
        } else if ("verifyApk".equals(call.method)) {
          String path = call.argument("path");
          String expectedPackage = call.argument("packageName");
          String expectedSigner = call.argument("signerSha256");
          Number versionCode = call.argument("versionCode");
          // packageName and signerSha256 may be null here, but verify still rejects them because
          // the installed values never equal null.
          if (path == null || versionCode == null) {
            throw new IllegalArgumentException("更新包信息不完整");
          }
          // The codec may hand over a Dart int as Integer or Long, so it is read as Number and
          // widened with longValue.
          verify(new File(path), expectedPackage, expectedSigner, versionCode.longValue());
          value = true;
        } else {
          // Unknown methods return here, so success is never posted for them.
          main.post(result::notImplemented);
          return;
        }
        main.post(() -> result.success(value));
      } catch (Exception error) {
        // Bad arguments, unreadable packages and mismatches all use this one code; the message
        // tells them apart.
        main.post(() -> result.error("APK_IDENTITY_MISMATCH", error.getMessage(), null));
      }
    }));
  }

  /**
   * Removing the handler first stops new calls, while shutdown still lets queued tasks finish and
   * post their replies.
   */
  void close() {
    channel.setMethodCallHandler(null);
    executor.shutdown();
  }

  private int flags() {
    // The flag must match the field signer reads: signingInfo from API 28, the legacy signatures
    // array before that.
    if (Build.VERSION.SDK_INT >= 28) return PackageManager.GET_SIGNING_CERTIFICATES;
    return PackageManager.GET_SIGNATURES;
  }

  private PackageInfo installed() throws Exception {
    return context.getPackageManager().getPackageInfo(context.getPackageName(), flags());
  }

  private long version(PackageInfo info) {
    // Before API 28 only the int versionCode exists; the long form also carries the major version
    // in its high bits.
    if (Build.VERSION.SDK_INT >= 28) return info.getLongVersionCode();
    return info.versionCode;
  }

  /**
   * Prefers the APK content signers on API 28+, falls back to the legacy array when that is
   * missing or empty, and accepts exactly one certificate. The result is 64 lowercase hex
   * characters.
   */
  private String signer(PackageInfo info) throws Exception {
    Signature[] signatures;
    if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
      signatures = info.signingInfo.getApkContentsSigners();
    } else {
      signatures = info.signatures;
    }
    if ((signatures == null || signatures.length == 0) && info.signatures != null) {
      signatures = info.signatures;
    }
    if (signatures == null || signatures.length != 1) {
      throw new IllegalArgumentException("当前更新协议要求一个签名证书");
    }
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
    StringBuilder result = new StringBuilder();
    for (byte current : digest) {
      // Masking with 0xff turns a signed byte into 0..255, so byte -1 becomes "ff" rather than a
      // negative value.
      result.append(String.format(Locale.ROOT, "%02x", current & 0xff));
    }
    return result.toString();
  }

  private Map<String, Object> identity() throws Exception {
    PackageInfo info = installed();
    // The no-backup directory keeps this id out of backups restored onto another device.
    File identityFile = new File(context.getNoBackupFilesDir(), "app_update_installation_id");
    String installationId = null;
    if (identityFile.isFile()) {
      try (FileInputStream input = new FileInputStream(identityFile)) {
        // A textual UUID is 36 ASCII characters; only a full 36-byte read is parsed, and
        // UUID.fromString rejects malformed text, leaving the id null so a fresh one is written.
        byte[] bytes = new byte[36];
        if (input.read(bytes) == bytes.length) {
          installationId = UUID.fromString(new String(bytes, StandardCharsets.US_ASCII)).toString();
        }
      } catch (IllegalArgumentException ignored) {
        installationId = null;
      }
    }
    // The new id is synced to disk before it is returned, so later calls read back the same value.
    if (installationId == null) {
      installationId = UUID.randomUUID().toString();
      try (FileOutputStream output = new FileOutputStream(identityFile)) {
        output.write(installationId.getBytes(StandardCharsets.US_ASCII));
        output.getFD().sync();
      }
    }
    Map<String, Object> value = new HashMap<>();
    value.put("installationId", installationId);
    value.put("packageName", info.packageName);
    value.put("signerSha256", signer(info));
    value.put("versionCode", version(info));
    value.put("versionName", info.versionName);
    value.put("sdkInt", Build.VERSION.SDK_INT);
    value.put("supportedAbis", Arrays.asList(Build.SUPPORTED_ABIS));
    return value;
  }

  private void verify(
      File file, String expectedPackage, String expectedSigner, long expectedVersionCode)
      throws Exception {
    // Checks run in a fixed order (package, signer, version, system level), and each candidate
    // value must agree with both the installed app and the caller's expectation.
    PackageInfo current = installed();
    // Parsing with the same flags as the installed lookup lets the two signer digests be compared
    // like for like.
    PackageInfo candidate = archive(file, flags());
    if (candidate == null) {
      throw new IllegalArgumentException("更新包无法解析 sdk=" + Build.VERSION.SDK_INT);
    }
    if (!current.packageName.equals(candidate.packageName)
        || !current.packageName.equals(expectedPackage)) {
      throw new IllegalArgumentException(
          "更新包包名不匹配 current="
              + current.packageName
              + " candidate="
              + candidate.packageName
              + " expected="
              + expectedPackage);
    }
    String currentSigner = signer(current);
    String candidateSigner = candidateSigner(file, candidate);
    if (!currentSigner.equals(candidateSigner) || !currentSigner.equals(expectedSigner)) {
      throw new IllegalArgumentException(
          "更新包签名不匹配 current="
              + prefix(currentSigner)
              + " candidate="
              + prefix(candidateSigner)
              + " expected="
              + prefix(expectedSigner));
    }
    // The candidate must equal the expected code and be strictly newer: installed 41, expected 42,
    // candidate 42 passes; candidate 41 fails even when 41 was expected.
    if (version(candidate) != expectedVersionCode || version(candidate) <= version(current)) {
      throw new IllegalArgumentException(
          "更新包版本不匹配 current="
              + version(current)
              + " candidate="
              + version(candidate)
              + " expected="
              + expectedVersionCode);
    }
    // A missing applicationInfo is rejected too, since its minSdkVersion cannot be checked.
    if (candidate.applicationInfo == null
        || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
      throw new IllegalArgumentException("更新包不支持当前系统 sdk=" + Build.VERSION.SDK_INT);
    }
  }

  /**
   * The canonical path is parsed and written into both source-dir fields, so the returned
   * applicationInfo points at the archive file itself.
   */
  private PackageInfo archive(File file, int flags) throws Exception {
    String path = file.getCanonicalPath();
    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, flags);
    if (info != null && info.applicationInfo != null) {
      info.applicationInfo.sourceDir = path;
      info.applicationInfo.publicSourceDir = path;
    }
    return info;
  }

  /**
   * On API 28+ a signer failure triggers a second parse with GET_SIGNATURES and one retry; below
   * 28, or when that parse returns null, the first error is rethrown.
   */
  private String candidateSigner(File file, PackageInfo packaged) throws Exception {
    try {
      return signer(packaged);
    } catch (IllegalArgumentException originalError) {
      if (Build.VERSION.SDK_INT < 28) throw originalError;
      PackageInfo legacy = archive(file, PackageManager.GET_SIGNATURES);
      if (legacy == null) throw originalError;
      return signer(legacy);
    }
  }

  /**
   * Messages show only the first 12 hex characters; an absent expected signer prints as "null".
   */
  private static String prefix(String value) {
    if (value == null) return "null";
    return value.substring(0, Math.min(12, value.length()));
  }
}
