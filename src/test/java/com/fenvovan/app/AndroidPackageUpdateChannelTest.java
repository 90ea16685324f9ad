/*
 * Tests the update channel that MainActivity's engine answers: "identity" reports the installation
 * and "verifyApk" checks a candidate APK against it. Each test starts the activity, takes the Dart
 * side of its messenger and calls the channel through call(), which runs the main looper until the
 * reply comes. The package is set up through Robolectric's PackageManager shadow, and a signed one
 * is needed before identity answers. The build's certificate gives the expected signer digest, and
 * the build's APK is the candidate.
 */
package com.fenvovan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidPackageUpdateChannelTest {
  private static final String CHANNEL = "openim.app_update/channel";
  private static final String MISMATCH = "APK_IDENTITY_MISMATCH";
  private final Context context = RuntimeEnvironment.getApplication();
  private final PackageManager packageManager = context.getPackageManager();
  private byte[] certificate;
  private String signer;
  private BinaryMessenger dart;

  @Before
  public void setUp() throws Exception {
    // The certificate that the build signed the candidate APK with.
    certificate = Files.readAllBytes(new File("target/update.cer").toPath());
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
    // Signum 1 makes the digest a non-negative number, and %064x pads it to 64 lowercase hex
    // digits, so a digest starting with byte 0x0a keeps its leading "0a" rather than shrinking to
    // 63 digits.
    signer = String.format("%064x", new BigInteger(1, digest));
    dart = Host.dart(Host.start(new Intent(Intent.ACTION_MAIN)));
  }

  /** The host's part: the package holds the certificate in its signing info, as on a device. */
  private PackageInfo sign(PackageInfo info) {
    info.signingInfo = new SigningInfo();
    // Sets the signatures through the SigningInfo shadow, so code that reads signingInfo from this
    // PackageInfo finds the build's certificate.
    shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
    return info;
  }

  private PackageInfo installed() {
    // This is the PackageInfo object the shadow hands out for this package, so signing it or
    // changing its version code here changes what the app sees on its next query.
    return shadowOf(packageManager).getInternalMutablePackageInfo(context.getPackageName());
  }

  private BinaryMessenger.Reply call(String method, Map<String, Object> arguments) throws Exception {
    return Host.await(dart.call(CHANNEL, method, arguments));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void identityReportsTheInstallation() throws Exception {
    // The installed package has no signing info yet, so identity fails with the mismatch code.
    assertEquals(MISMATCH, call("identity", null).errorCode);

    sign(installed());
    Map<String, Object> identity = (Map<String, Object>) call("identity", null).value;
    String installationId = (String) identity.get("installationId");
    File idFile = new File(context.getNoBackupFilesDir(), "app_update_installation_id");
    // The round trip through UUID proves the ID is in canonical lowercase UUID form.
    assertEquals(installationId, UUID.fromString(installationId).toString());
    assertEquals(installationId, Files.readString(idFile.toPath()));
    assertEquals("com.fenvovan.app", identity.get("packageName"));
    assertEquals(signer, identity.get("signerSha256"));
    assertEquals(1L, identity.get("versionCode"));
    assertEquals("1.0.0", identity.get("versionName"));
    assertEquals(Build.VERSION.SDK_INT, identity.get("sdkInt"));
    assertEquals(Arrays.asList(Build.SUPPORTED_ABIS), identity.get("supportedAbis"));
    // A second call returns the same ID, read back from the no-backup file.
    assertEquals(installationId, ((Map<String, Object>) call("identity", null).value).get("installationId"));

    // A file that does not hold a UUID is replaced: a new ID is made and written back.
    Files.write(idFile.toPath(), "not-a-uuid".getBytes(StandardCharsets.US_ASCII));
    String fresh = (String) ((Map<String, Object>) call("identity", null).value).get("installationId");
    assertNotEquals(installationId, fresh);
    assertEquals(fresh, Files.readString(idFile.toPath()));

    assertTrue(call("other", null).notImplemented);
  }

  @Test
  public void verifyApkAcceptsOnlyANewerBuildOfThisApp() throws Exception {
    sign(installed());
    // The host's part: Robolectric's parser reads the candidate's manifest but cannot collect its
    // certificates, so the parsed archive is registered with the certificate it was signed with.
    String path = new File("target/update.apk").getCanonicalPath();
    // Registers the parsed archive with the certificate, so verifyApk finds the same signer on the
    // candidate as on the installed app.
    shadowOf(packageManager).setPackageArchiveInfo(path, sign(packageManager.getPackageArchiveInfo(path, 0)));
    // A HashMap copy, because the loop below puts null values, which Map.of does not allow.
    Map<String, Object> candidate = new HashMap<>(Map.of(
        "path", path, "packageName", "com.fenvovan.app", "signerSha256", signer, "versionCode", 2));
    // The archive's package, signer and version code 2 all match the arguments, and 2 is above the
    // installed 1.
    assertEquals(true, call("verifyApk", candidate).value);

    File notApk = new File(context.getFilesDir(), "update.apk");
    Files.write(notApk.toPath(), "not an archive".getBytes(StandardCharsets.US_ASCII));
    // Each row holds an argument key, the value that replaces it and the prefix the errorMessage
    // must start with. A versionCode of 3 fails because it differs from the archive's 2. A null
    // path or versionCode fails as incomplete, and a file that is not an archive fails to parse.
    Object[][] wrong = {
        {"packageName", "com.example.other", "更新包包名不匹配"},
        {"signerSha256", "0".repeat(64), "更新包签名不匹配"},
        {"versionCode", 3, "更新包版本不匹配"},
        {"path", null, "更新包信息不完整"},
        {"versionCode", null, "更新包信息不完整"},
        {"path", notApk.getPath(), "更新包无法解析"},
    };
    for (Object[] change : wrong) {
      Map<String, Object> arguments = new HashMap<>(candidate);
      arguments.put((String) change[0], change[1]);
      BinaryMessenger.Reply reply = call("verifyApk", arguments);
      assertEquals(MISMATCH, reply.errorCode);
      assertTrue(reply.errorMessage, reply.errorMessage.startsWith((String) change[2]));
    }

    // A candidate that is not above the installed version
    installed().setLongVersionCode(2);
    // Installed and candidate are now both 2, so the version check fails even though the
    // candidate's arguments match its archive.
    BinaryMessenger.Reply reply = call("verifyApk", candidate);
    assertTrue(reply.errorMessage, reply.errorMessage.startsWith("更新包版本不匹配"));
  }
}
