package com.zalratro.laguarmadaoffline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's MediaStore as the app (targeting API 28, so with legacy storage) has it on a device:
 * an entry is given its file's path (_data), which Robolectric's own provider refuses as Android
 * does for apps targeting API 30+. A path has one entry at most; an entry's id is its place, from 1.
 */
public class HostMedia extends ContentProvider {
  /**
   * An entry's id is its index plus 1. A deleted entry stays as null, so later ids do not shift.
   */
  private final List<ContentValues> rows = new ArrayList<>();

  /** Serves the media store for the rest of the test. */
  public static void install() {
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new HostMedia());
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // A second insert for the same path returns null and keeps the first entry.
    if (find(values.getAsString(MediaStore.MediaColumns.DATA)) >= 0) {
      return null;
    }
    rows.add(new ContentValues(values));
    // The id is the new size: the third insert gets id 3.
    return ContentUris.withAppendedId(uri, rows.size());
  }

  /** Deletes the entries whose _data is args[0], the one selection the app makes. */
  @Override
  public int delete(Uri uri, String selection, String[] args) {
    int count = 0;
    // Clears one match per pass until none is left; count is the number cleared. A null args[0]
    // throws in find.
    for (int i; (i = find(args[0])) >= 0; count++) {
      rows.set(i, null);
    }
    return count;
  }

  private int find(String path) {
    for (int i = 0; i < rows.size(); i++) {
      if (rows.get(i) != null && path.equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    MatrixCursor cursor = new MatrixCursor(projection);
    // A deleted id gives an empty cursor. An id past the entries throws.
    ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
    if (row != null) {
      Object[] values = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        Object value = row.get(projection[i]);
        values[i] = Boolean.TRUE.equals(value) ? 1 : value; // as SQLite keeps it
      }
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    // Updates change nothing and report 0 rows.
    return 0;
  }
}
