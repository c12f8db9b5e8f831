/*
 * Checks that points and box hardware read from a box survive a new process through SQLite and are
 * served offline only while fresh. The first test writes through DataCache, plants a raw row,
 * discards the singleton, cuts the network and reads back. The second builds an old-version
 * database by hand and lets SQLiteHelper open it.
 */
package com.renvera.visorbox.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.cache.SQLiteHelper;
import com.renvera.visorbox.detector.android.point.Organisation;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

/** Job 16: points and boxes read from a box are kept in SQLite and used while fresh. */
public class CacheTest extends AppTest {
    private static final String POINT = "{\"names\": {\"en\": \"Market fountain\"}, \"indoor\": false, \"lastEdited\": %d}";

    /** The app's process ends and a new one starts, offline. */
    private DataCache newProcessOffline() throws Exception {
        // Clearing the static field makes getInstance build a new DataCache that can load only
        // what SQLite holds; with no active network nothing can be fetched.
        Field instance = DataCache.class.getDeclaredField("dataCacheInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        return DataCache.getInstance();
    }

    private static long now() {
        // This is Robolectric's simulated clock, so row ages are measured on the clock the app
        // sees.
        return org.robolectric.shadows.ShadowSystem.currentTimeMillis();
    }

    @Test
    public void job16_freshRowsAreUsedOfflineAndStaleOrBrokenOnesDeleted() throws Exception {
        DataCache cache = DataCache.getInstance();
        assertTrue(cache.addPointObject("vB1765000099", new JSONObject(String.format(POINT, now())), true));
        assertTrue(cache.addBoxHardwareObject("vB1765000099", new JSONObject("{\"digitalVersion\": 18, \"lastEdited\": " + now() + "}"), true));
        // This row is 25 hours old (90,000,000 ms), while the other two are stamped now.
        assertTrue(cache.addPointObject("vB1765000098", new JSONObject(String.format(POINT, now() - 25 * 3600 * 1000L)), true));
        SQLiteHelper helper = new SQLiteHelper(app);
        ContentValues broken = new ContentValues();
        broken.put(SQLiteHelper.CACHE_ID, "vB1765000097");
        broken.put(SQLiteHelper.CACHE_DATA, "{not json");
        // The unparsable row goes straight into SQLite, so DataCache meets it only when it loads.
        helper.getWritableDatabase().insert(SQLiteHelper.TABLE_POINT_CACHE, null, broken);

        cache = newProcessOffline();
        cache.setVisorBoxInRange("vB1765000099", "C0:FF:EE:00:00:99", -70);
        assertTrue(Organisation.unclaimedPoints().getPointList().get(0).isInRange());
        assertTrue(cache.getBoxHardwareObject("vB1765000099").supportsAdjustPlaybackVolumeCommand());
        for (String stale : new String[]{"vB1765000098", "vB1765000097"}) {
            try {
                cache.setVisorBoxInRange(stale, "C0:FF:EE:00:00:98", -70);
                fail(stale + " used");
            } catch (DataCache.PointMissingException expected) {
                // the box is read again instead
            }
        }
        // Only the fresh point's row remains: the stale and unparsable rows were deleted, not
        // merely skipped.
        assertEquals(1, BoxReadTest.rows(helper, SQLiteHelper.TABLE_POINT_CACHE));
    }

    /** Version 4 had one vb_cache table: the upgrade to 5 drops it and empties the two tables. */
    @Test
    public void job16_upgradeFromVersion4RecreatesTheTables() {
        SQLiteDatabase old = app.openOrCreateDatabase("vbdetector.db", 0, null);
        old.execSQL("CREATE TABLE vb_cache (id text primary key, data text)");
        old.execSQL(SQLiteHelper.CREATE_POINT_CACHE_TABLE);
        old.execSQL("INSERT INTO point_cache VALUES ('vB1765000099', '{}')");
        old.setVersion(4);
        old.close();

        // SQLiteOpenHelper runs the upgrade when the stored version is below its own, which
        // happens here because the file name matches the helper's database.
        SQLiteHelper helper = new SQLiteHelper(app);
        assertEquals(0, BoxReadTest.rows(helper, SQLiteHelper.TABLE_POINT_CACHE));
        assertEquals(0, BoxReadTest.rows(helper, SQLiteHelper.TABLE_BOX_HARDWARE_CACHE));
        // rows appends this WHERE clause to sqlite_master, so it counts tables named vb_cache.
        assertEquals(0, BoxReadTest.rows(helper, "sqlite_master WHERE name = 'vb_cache'"));
        assertEquals(5, helper.getReadableDatabase().getVersion());
    }
}
