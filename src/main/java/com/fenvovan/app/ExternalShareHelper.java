/*
 * Turns an Android send or send-multiple intent into a map for the Flutter side, with trimmed
 * shared text under "text" and, under "items", a list of files copied into the app cache.
 * parseIntent reads the stream extras that match the intent's action, or the clip data when those
 * yield nothing, and passes each URI to addUriIfNeeded. addUriIfNeeded filters the URI with
 * isAllowedExternalUri, skips a URI string already seen, and calls copyUri. copyUri resolves the
 * MIME type and display name, streams the content into a uniquely named cache file, and returns
 * its path, name, type, category and size. The typed extra getters choose the API 33 typed calls
 * or the deprecated untyped calls by SDK level.
 */
package com.fenvovan.app;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ExternalShareHelper {
    /**
     * Subdirectory of the app cache that receives every copied share; each file name starts with a
     * random UUID, so two shares with the same name never overwrite each other.
     */
    private static final String SHARE_CACHE_DIR = "external_share";

    private ExternalShareHelper() {}

    /**
     * Runs blocking provider queries and file copies on the calling thread; MainActivity calls it
     * on its worker executor. The payload always holds "source" and "items". "items" stays empty
     * for a text-only share, and "text" is absent when no non-empty text was sent. An IOException
     * from any single copy aborts the whole parse, and the items already copied are not returned.
     */
    public static Map<String, Object> parseIntent(Context context, Intent intent) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("source", "android_intent");
        ArrayList<Map<String, Object>> items = new ArrayList<>();
        // The list goes into the payload before it is filled, so every later add through items
        // shows up in the returned map.
        payload.put("items", items);

        String text = extractText(intent);
        if (!TextUtils.isEmpty(text)) {
            payload.put("text", text);
        }

        String action = intent.getAction();
        String intentMimeType = intent.getType();
        // Holds the URI strings already copied, so a URI listed twice in the same stream list or
        // clip data is copied only once.
        Set<String> processedUris = new HashSet<>();

        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class);
            addUriIfNeeded(context, items, processedUris, uri, intentMimeType);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> uris = getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri.class);
            if (uris != null) {
                for (Uri uri : uris) {
                    addUriIfNeeded(context, items, processedUris, uri, intentMimeType);
                }
            }
        }

        // Fall back to clip data when no stream extras were found.
        if (items.isEmpty() && intent.getClipData() != null) {
            // items is also empty when the filter rejected every stream URI, so clip data is tried
            // in that case too. A clip item whose getUri is null, such as a plain text entry, is
            // dropped by addUriIfNeeded.
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                ClipData.Item item = intent.getClipData().getItemAt(i);
                addUriIfNeeded(context, items, processedUris, item.getUri(), intentMimeType);
            }
        }

        return payload;
    }

    @SuppressWarnings("deprecation")
    private static <T> T getParcelableExtra(Intent intent, String name, Class<T> type) {
        // On API 33 and up the typed getter is used; older versions go through the untyped legacy
        // call and check the type here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(name, type);
        }
        Object value = getParcelableExtraLegacy(intent, name);
        // A Parcelable of another type is treated as absent, as the typed getter does on API 33+.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    @SuppressWarnings("deprecation")
    private static <T> ArrayList<T> getParcelableArrayListExtra(Intent intent, String name, Class<T> type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableArrayListExtra(name, type);
        }
        ArrayList<?> rawValues = getParcelableArrayListExtraLegacy(intent, name);
        if (rawValues == null) {
            return null;
        }
        // As on the single-extra path, elements of the wrong type are dropped rather than throwing.
        ArrayList<T> typedValues = new ArrayList<>(rawValues.size());
        for (Object value : rawValues) {
            if (type.isInstance(value)) {
                typedValues.add(type.cast(value));
            }
        }
        return typedValues;
    }

    @SuppressWarnings("deprecation")
    private static Object getParcelableExtraLegacy(Intent intent, String name) {
        return intent.getParcelableExtra(name);
    }

    @SuppressWarnings("deprecation")
    private static ArrayList<?> getParcelableArrayListExtraLegacy(Intent intent, String name) {
        return intent.getParcelableArrayListExtra(name);
    }

    private static void addUriIfNeeded(
        Context context,
        ArrayList<Map<String, Object>> items,
        Set<String> processedUris,
        Uri uri,
        String intentMimeType
    ) throws IOException {
        // A null URI, or one that fails the provider filter, is skipped quietly and the rest of
        // the share still goes through.
        if (uri == null || !isAllowedExternalUri(context, uri)) {
            return;
        }
        String uriKey = uri.toString();
        // Set.add returns false for a string already present, so each distinct URI is copied at
        // most once per parseIntent call.
        if (processedUris.add(uriKey)) {
            items.add(copyUri(context, uri, intentMimeType));
        }
    }

    // Only content URIs from other apps' providers are accepted.
    private static boolean isAllowedExternalUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return false;
        }

        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return false;
        }

        // Compares the authority with this app's own package name, ignoring case. With package
        // com.example.app, the authorities com.example.app and com.example.app.files are rejected,
        // but com.example.application is accepted, because the prefix test needs the trailing dot.
        String packageName = context.getPackageName();
        String normalizedAuthority = authority.toLowerCase(Locale.ROOT);
        String normalizedPackageName = packageName.toLowerCase(Locale.ROOT);
        return !normalizedAuthority.equals(normalizedPackageName)
            && !normalizedAuthority.startsWith(normalizedPackageName + ".");
    }

    private static Map<String, Object> copyUri(
        Context context,
        Uri uri,
        String intentMimeType
    ) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // The type reported by the provider comes first, then the type declared on the intent,
        // then application/octet-stream, so mimeType is never empty after this point.
        String mimeType = resolver.getType(uri);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = TextUtils.isEmpty(intentMimeType) ? "application/octet-stream" : intentMimeType;
        }

        String fileName = queryDisplayName(resolver, uri);
        File shareDir = new File(context.getCacheDir(), SHARE_CACHE_DIR);
        // exists() is checked first because mkdirs() also returns false when the directory is
        // already there.
        if (!shareDir.exists() && !shareDir.mkdirs()) {
            throw new IOException("Failed to create cache dir: " + shareDir.getAbsolutePath());
        }

        // Only the file on disk uses the sanitized name; the returned map keeps the raw display
        // name. For example, a display name of report:v1.pdf is stored as <uuid>_report_v1.pdf.
        File destination = new File(shareDir, UUID.randomUUID() + "_" + sanitizeFileName(fileName));
        try (
            InputStream inputStream = resolver.openInputStream(uri);
            OutputStream outputStream = new FileOutputStream(destination)
        ) {
            if (inputStream == null) {
                throw new IOException("Cannot open input stream for uri: " + uri);
            }

            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
        }

        Map<String, Object> itemMap = new HashMap<>();
        itemMap.put("path", destination.getAbsolutePath());
        itemMap.put("fileName", fileName);
        itemMap.put("mimeType", mimeType);
        itemMap.put("type", classifyType(mimeType));
        // The size is read from the written file rather than from provider metadata, so it counts
        // the bytes actually copied.
        itemMap.put("size", destination.length());
        return itemMap;
    }

    /**
     * Returns null when the extra is missing or empty. Text made only of whitespace comes back as
     * an empty string, which parseIntent then leaves out.
     */
    private static String extractText(Intent intent) {
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(text)) {
            return text.toString().trim();
        }
        return null;
    }

    /**
     * Tries the provider's DISPLAY_NAME column first. A query exception, a missing column or an
     * empty value falls back to the URI's last path segment, and after that to shared_file.
     */
    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String value = cursor.getString(index);
                    if (!TextUtils.isEmpty(value)) {
                        return value;
                    }
                }
            }
        } catch (Exception ignored) {
            // Fall back to path-based name below.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String path = uri.getLastPathSegment();
        if (!TextUtils.isEmpty(path)) {
            // The decoded last segment can still hold a slash that was encoded as %2F. For
            // example, docs/x.pdf yields x.pdf, while a segment that ends in a slash is returned
            // whole.
            int slashIndex = path.lastIndexOf('/');
            if (slashIndex >= 0 && slashIndex < path.length() - 1) {
                return path.substring(slashIndex + 1);
            }
            return path;
        }

        return "shared_file";
    }

    private static String sanitizeFileName(String value) {
        String raw = TextUtils.isEmpty(value) ? "shared_file" : value.trim();
        // Each backslash, slash, colon, asterisk, question mark, double quote, angle bracket and
        // pipe becomes an underscore, so report:v1?.pdf becomes report_v1_.pdf.
        String sanitized = raw.replaceAll("[\\\\/:*?\"<>|]", "_");
        // A name made only of whitespace trims to empty and ends up here as shared_file.
        return sanitized.isEmpty() ? "shared_file" : sanitized;
    }

    /**
     * Only the image/ and video/ prefixes get their own category; every other type, audio and text
     * included, is reported as file.
     */
    private static String classifyType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "file";
        }
        String normalized = mimeType.toLowerCase(Locale.US);
        if (normalized.startsWith("image/")) {
            return "image";
        }
        if (normalized.startsWith("video/")) {
            return "video";
        }
        return "file";
    }
}
