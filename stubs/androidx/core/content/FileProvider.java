// A small working replacement for androidx.core's FileProvider, which the registries here do not
// serve as a jar. It knows the cache-path roots of the provider's FILE_PROVIDER_PATHS XML, gives
// content://authority/<root name>/<relative path> for a file under one of them, and serves those
// URIs for reading.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {
  private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

  public static Uri getUriForFile(
      @NonNull Context context, @NonNull String authority, @NonNull File file) {
    String path = canonicalPath(file);
    for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
      String rootPath = canonicalPath(root.getValue());
      if (path.startsWith(rootPath + "/")) {
        return new Uri.Builder()
            .scheme("content")
            .authority(authority)
            .appendPath(root.getKey())
            .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
            .build();
      }
    }
    throw new IllegalArgumentException("Failed to find configured root that contains " + path);
  }

  // Root name to folder, read from the provider's FILE_PROVIDER_PATHS meta-data
  private static Map<String, File> roots(Context context, String authority) {
    PackageManager packageManager = context.getPackageManager();
    ProviderInfo info =
        packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
    XmlResourceParser parser = info == null
        ? null
        : info.loadXmlMetaData(packageManager, META_DATA_FILE_PROVIDER_PATHS);
    if (parser == null) {
      throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
    }
    Map<String, File> roots = new HashMap<>();
    try (parser) {
      for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
        // Only cache-path roots are read in this stub; the library also maps files-path,
        // external-path and the other root kinds.
        if (type == XmlPullParser.START_TAG && "cache-path".equals(parser.getName())) {
          roots.put(
              parser.getAttributeValue(null, "name"),
              new File(context.getCacheDir(), parser.getAttributeValue(null, "path")));
        }
      }
    } catch (Exception error) {
      throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS, error);
    }
    return roots;
  }

  private static String canonicalPath(File file) {
    try {
      return file.getCanonicalPath();
    } catch (Exception error) {
      throw new IllegalArgumentException("Failed to resolve " + file, error);
    }
  }

  // content://authority/<root name>/<relative path> back to the file
  private File fileForUri(Uri uri) throws FileNotFoundException {
    List<String> segments = uri.getPathSegments();
    File root = segments.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(segments.get(0));
    if (root == null) {
      throw new FileNotFoundException("No configured root for " + uri);
    }
    // The stub does not check that the resolved file stays under its root, unlike the library,
    // which throws SecurityException when the path leaves it.
    return new File(root, String.join("/", segments.subList(1, segments.size())));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
      throws FileNotFoundException {
    return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public String getType(@NonNull Uri uri) {
    String name = uri.getLastPathSegment();
    String mimeType = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
    return mimeType == null ? "application/octet-stream" : mimeType;
  }

  @Override
  public Cursor query(
      @NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Always null in this stub; the library answers with a cursor holding the file's display name
    // and size.
    return null;
  }

  @Override
  public Uri insert(@NonNull Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("No external inserts");
  }

  @Override
  public int update(
      @NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("No external updates");
  }

  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
    // This stub throws, while the library deletes the file and returns 1 or 0.
    throw new UnsupportedOperationException("No external deletes");
  }
}
