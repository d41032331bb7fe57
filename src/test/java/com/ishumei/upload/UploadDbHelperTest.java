package com.ishumei.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadDbHelperTest {

    private static String text(int length) {
        char[] chars = new char[length];
        Arrays.fill(chars, 'x');
        return new String(chars);
    }

    @Test
    public void queuesValidRowsUpToAThousandReadsInBatchesAndDeletes() {
        UploadDbHelper db = new UploadDbHelper(RuntimeEnvironment.getApplication());
        db.addUpload("", "https://u/1");
        db.addUpload("{}", "");
        db.addUpload(text(100001), "https://u/1");
        db.addUpload("{}", text(1001));
        db.addUpload("{\"a\":1}", "https://u/a");
        db.addUpload("{\"b\":2}", "https://u/b");

        List<UploadDbHelper.UploadRecord> batch = db.getUploads(10);
        assertEquals(2, batch.size());
        assertEquals("{\"a\":1}", batch.get(0).getData());
        assertEquals("https://u/b", batch.get(1).getUrl());
        assertEquals(1, db.getUploads(1).size());

        db.deleteById(batch.get(0).getId());
        assertEquals("{\"b\":2}", db.getUploads(10).get(0).getData());

        for (int i = 0; i < 1005; i++) {
            db.addUpload("{\"n\":" + i + "}", "https://u/n");
        }
        assertEquals(1000, db.getUploads(2000).size());
    }

    @Test
    public void aBatchReadClosesItsCursor() {
        List<Cursor> cursors = new ArrayList<>();
        UploadDbHelper db = new UploadDbHelper(RuntimeEnvironment.getApplication());
        db.setOpenParams(new SQLiteDatabase.OpenParams.Builder().setCursorFactory((d, driver, table, query) -> {
            cursors.add(new SQLiteCursor(driver, table, query));
            return cursors.get(cursors.size() - 1);
        }).build());
        db.addUpload("{}", "https://u/a");
        assertEquals(1, db.getUploads(10).size());
        assertTrue(cursors.get(0).isClosed());
    }
}
