/*
 * Keeps media store rows in memory for tests. insert appends the values and returns the URI with
 * the row's list index as its id, and getType and openFile look rows up by that id. Deleting
 * clears matching rows in place instead of removing them, so every id handed out still indexes the
 * same slot.
 */
package com.garvevik.booing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The device's media store, the host's part: it keeps the rows inserted and opens their files.
 */
public class MediaStoreProvider extends ContentProvider {

  final List<ContentValues> rows = new ArrayList<>();

  @Override
  public boolean onCreate() {
    return true;
  }

  private ContentValues row(Uri uri) {
    // The id is used directly as a list index, so only URIs returned by insert resolve here.
    return rows.get((int)ContentUris.parseId(uri));
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    rows.add(values);
    return ContentUris.withAppendedId(uri, rows.size() - 1);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int deleted = 0;
    for (ContentValues row : rows) {
      // A row matches when its _data equals the first selection argument. Cleared rows are empty
      // and skipped, so deleting the same path a second time returns 0.
      if (row.size() > 0 && Objects.equals(row.getAsString("_data"), selectionArgs[0])) {
        row.clear();
        deleted++;
      }
    }
    return deleted;
  }

  @Override
  public String getType(Uri uri) {
    return row(uri).getAsString("mime_type");
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The file is opened read-only whatever mode is asked for.
    return ParcelFileDescriptor.open(new File(row(uri).getAsString("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return new MatrixCursor(new String[]{"_id"});
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
