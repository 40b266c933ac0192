/*
 * Opens the app's SQLite helper on Robolectric's application and checks the schema version and the
 * uniqueness keys by inserting rows directly. SQLiteDatabase.insert returns -1 when a constraint
 * rejects the row, so a repeated row must give -1 and a changed one a new row id.
 */
package com.galnenor.iot.lilly.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local schema: an order is kept once per (operate, tag, number, company), a sample once per index. */
@RunWith(RobolectricTestRunner.class)
public class LillyDatabaseHelperTest {

    @Test
    public void recordAndTemperatureKeysRejectDuplicates() {
        SQLiteDatabase db = new LillyDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The expected schema version; changing the helper's version means changing this.
        assertEquals(4, db.getVersion());
        ContentValues order = new ContentValues();
        order.put("operate", 2);
        order.put("start_time", 1000L);
        order.put("mmc_id", "C1C400000001");
        order.put("express_id", "SF100");
        order.put("company_id", 7);
        order.put("commit_state_", 0);
        assertTrue(db.insert("record", null, order) > 0);
        // The identical record is rejected.
        assertEquals(-1, db.insert("record", null, order));
        // Changing only operate makes the row new, showing that operate is part of the key.
        order.put("operate", 1);
        assertTrue(db.insert("record", null, order) > 0);

        ContentValues sample = new ContentValues();
        sample.put("mmc_id", "C1C400000001");
        sample.put("express_id", "SF100");
        sample.put("index_", 3);
        sample.put("temperature", 4.5f);
        assertTrue(db.insert("temperature", null, sample) > 0);
        // The same mmc_id, express_id and index_ again is rejected.
        assertEquals(-1, db.insert("temperature", null, sample));
    }
}
