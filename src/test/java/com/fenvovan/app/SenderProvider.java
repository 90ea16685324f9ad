/*
 * Stands in for another app's content provider in MainActivityTest. Each URI maps by its last path
 * segment to a file under filesDir/sender. getType reports image/png whatever the file holds, and
 * query gives "shared " plus that segment as the display name. A test can set gate to hold every
 * openFile until the latch opens; the write methods change nothing.
 */
package com.fenvovan.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.CountDownLatch;

/** Another app's provider, for the tests: serves the files of its folder as PNG images. */
public class SenderProvider extends ContentProvider {
  static final String AUTHORITY = "com.example.sender.files";
  /** When set, reads wait until it opens, so that a share is still being parsed. */
  static volatile CountDownLatch gate;

  static Uri uri(String name) {
    return Uri.parse("content://" + AUTHORITY + "/" + name);
  }

  File file(Uri uri) {
    return new File(new File(getContext().getFilesDir(), "sender"), uri.getLastPathSegment());
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    try {
      // Blocks the calling thread, here the one parsing a share, until a test counts the latch
      // down; an interrupt becomes FileNotFoundException, so the caller sees a failed open.
      if (gate != null) gate.await();
    } catch (InterruptedException error) {
      throw new FileNotFoundException("interrupted");
    }
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return "image/png";
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    // Ignores the projection and always returns one row holding only DISPLAY_NAME.
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
    cursor.addRow(new Object[] {"shared " + uri.getLastPathSegment()});
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
