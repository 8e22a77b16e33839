/*
 * Serves files from the app's files/update folder through content URIs, read-only, taking the
 * URI's last path segment as the file name. fileFor is the lookup shared by open, query and
 * delete. It throws for a name containing characters other than letters, digits, underscore, dot
 * or hyphen, and for a file that does not exist. query supplies the display name and size an
 * installer asks for, and getType reports the package-archive type for .apk names.
 */
package com.belnorio.nour;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

// موفّر محتوى صغير: يقدّم ملفات مجلّد update/ بـ content:// لتثبيت التحديث
// (Android 7+ لا يقبل file://).
public class MiniProvider extends ContentProvider {
  public static final String AUTH = "com.belnorio.nour.fileprovider";
  private File fileFor(Uri u) throws FileNotFoundException {
    String n = u.getLastPathSegment();
    if (n == null || !n.matches("[A-Za-z0-9_.-]+")) throw new FileNotFoundException("bad name");
    File f = new File(new File(getContext().getFilesDir(), "update"), n);
    if (!f.exists()) throw new FileNotFoundException(n);
    return f;
  }
  @Override public ParcelFileDescriptor openFile(Uri u, String m) throws FileNotFoundException {
    return ParcelFileDescriptor.open(fileFor(u), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public String getType(Uri u) {
    String p = u.getLastPathSegment();
    if (p != null && p.endsWith(".apk")) return "application/vnd.android.package-archive";
    // Other names fall back to the MIME type of their URL extension, or a generic binary type when
    // none is known.
    String ext = MimeTypeMap.getFileExtensionFromUrl(u.toString());
    String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    return t != null ? t : "application/octet-stream";
  }
  @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
    try {
      File f = fileFor(u);
      MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
      c.addRow(new Object[] { f.getName(), f.length() });
      return c;
    } catch (Exception e) { return null; }
  }
  @Override public int delete(Uri u, String s, String[] a) {
    // Returns 1 when the file was removed and 0 otherwise, including for a bad name.
    try { return fileFor(u).delete() ? 1 : 0; } catch (Exception e) { return 0; }
  }
  @Override public boolean onCreate() { return true; }
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
