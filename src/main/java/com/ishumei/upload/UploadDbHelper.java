/*
 * Keeps pending uploads, each a data payload and its target URL, in one SQLite table so they can
 * be read back in batches and removed once handled. addUpload checks the input and the row count
 * before inserting. getUploads turns up to maxRows rows into UploadRecord objects, and deleteById
 * removes one row by its key. All calls share one lazily opened writable database held by the
 * instance. Errors are logged and come back as -1, null or an empty list instead of being thrown.
 */
package com.ishumei.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.ishumei.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UploadDbHelper extends SQLiteOpenHelper {

  /**
   * Set on first use by getDatabase and reused for every later call; nothing here closes it.
   */
  private SQLiteDatabase database;

  public UploadDbHelper(final Context context) {
    super(context, "tracker.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    try {
      // getUploads reads columns by index, so the order id, upload_data, upload_url must stay as
      // it is here.
      db.execSQL("CREATE TABLE IF NOT EXISTS upload_checker(id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "upload_data VARCHAR(100000),upload_url VARCHAR(1000))");
    } catch (SQLException e) {
      Logger.log("UploadDBHelper",
          "fail to create table: upload_checker:\n" + Log.getStackTraceString(e));
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * Empty values, and values longer than the sizes declared in onCreate, are dropped without any
   * notice to the caller.
   */
  public void addUpload(String data, String url) {
    if (TextUtils.isEmpty(data)) {
      return;
    } else if (TextUtils.isEmpty(url)) {
      return;
    } else if (data.length() > 100000) {
      return;
    } else if (url.length() > 1000) {
      return;
    }
    // limit the table row count
    long count = count(null, null);
    // count returns -1 only when its query threw, and then nothing is inserted.
    if (count == -1) {
      return;
    }
    // Caps the table at 1000 rows: with 1000 already stored, the new upload is dropped and no old
    // row is replaced.
    if (count >= 1000) {
      return;
    }
    // insert data
    ContentValues values = new ContentValues();
    values.put("upload_data", data);
    values.put("upload_url", url);
    insertRecord(values);
  }

  public List<UploadRecord> getUploads(int maxRows) {
    // Null columns select all three. The limit is passed as text, so maxRows 20 becomes "20". No
    // ordering is requested.
    Cursor cursor = queryRecords(null, null, null, null, maxRows + "");
    if (cursor == null) {
      return Collections.emptyList();
    }
    List<UploadRecord> retList = new ArrayList<UploadRecord>();
    while (cursor.moveToNext()) {
      int pk = cursor.getInt(0);
      String data = cursor.getString(1);
      String url = cursor.getString(2);
      UploadRecord uploadRecord = new UploadRecord(pk, data, url);
      retList.add(uploadRecord);
    }
    cursor.close();
    return retList;
  }

  public void deleteById(int id) {
    deleteRecords("id = ?", new String[]{id + ""});
  }

  /**
   * Opens the writable database once under the instance lock; later calls get the cached handle.
   */
  private SQLiteDatabase getDatabase() {
    if (database == null) {
      synchronized (this) {
        if (database == null) {
          database = getWritableDatabase();
        }
      }
    }
    return database;
  }

  private long count(final String selections, final String[] selectionArgs) {
    try {
      return DatabaseUtils
          .queryNumEntries(getDatabase(), "upload_checker", selections, selectionArgs);
    } catch (final Exception e) {
      Logger.logException(e);
    }
    return -1;
  }

  private Cursor queryRecords(final String[] columns, final String selection,
      final String[] selectionArgs, final String orderBy, final String limit) {
    try {
      return getDatabase()
          .query("upload_checker", columns, selection, selectionArgs, null, null, orderBy, limit);
    } catch (final Exception e) {
      Logger.logException(e);
    }
    return null;
  }

  private synchronized long insertRecord(final ContentValues values) {
    long ret = -1;
    try {
      // setTransactionSuccessful is reached only if insert did not throw, so endTransaction
      // commits in that case and rolls back otherwise.
      getDatabase().beginTransaction();
      ret = getDatabase().insert("upload_checker", null, values);
      getDatabase().setTransactionSuccessful();
    } catch (final Exception e) {
      Logger.logException(e);
    } finally {
      try {
        getDatabase().endTransaction();
      } catch (final Exception e) {
        Logger.logException(e);
      }
    }
    return ret;
  }

  /**
   * Returns the number of deleted rows, or -1 if delete threw; deleteById discards this value.
   */
  private synchronized int deleteRecords(final String selections, final String[] selectionArgs) {
    int ret = -1;
    try {
      getDatabase().beginTransaction();
      ret = getDatabase().delete("upload_checker", selections, selectionArgs);
      getDatabase().setTransactionSuccessful();
    } catch (final Exception e) {
      Logger.logException(e);
    } finally {
      try {
        getDatabase().endTransaction();
      } catch (final Exception e) {
        Logger.logException(e);
      }
    }
    return ret;
  }


  /**
   * Holds one row's values; its id is the value deleteById expects.
   */
  public static class UploadRecord {

    private int id;
    private String data;
    private String url;

    public UploadRecord(int id, String data, String url) {
      this.id = id;
      this.data = data;
      this.url = url;
    }

    public int getId() {
      return id;
    }

    public String getData() {
      return data;
    }

    public String getUrl() {
      return url;
    }
  }
}
