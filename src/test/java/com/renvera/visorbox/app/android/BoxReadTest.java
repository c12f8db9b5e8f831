package com.renvera.visorbox.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.database.Cursor;
import android.widget.ExpandableListView;

import com.renvera.visorbox.app.android.ui.activity.MainActivity;
import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.cache.SQLiteHelper;
import com.renvera.visorbox.detector.android.point.Organisation;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.ui.activity.AcquireScanPermissionsActivity;
import com.renvera.visorbox.detector.android.visorbox.BoxHardware;
import com.renvera.visorbox.detector.android.visorbox.bt.worker.VisorBoxWorkManager;
import com.renvera.visorbox.stub.VisorBoxStandIn;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Job 14: a box that no data knows is read over Bluetooth. */
public class BoxReadTest extends AppTest {

    private static String unknownBox(String extra) {
        return "[{\"name\": \"vB1765000099\", \"address\": \"C0:FF:EE:00:00:99\", \"rssi\": -70, \"digitalVersion\": 16,"
                + " \"header\": {\"names\": {\"en\": \"Market fountain\"}, \"indoor\": false},"
                + " \"body\": {\"description\": {\"en\": \"A fountain built in 1890.\"}, \"url\": {\"en\": \"https://markt.example/en\"}}" + extra + "}]";
    }

    /**
     * Searches the unclaimed-points organisation by id and returns null while the point is not yet
     * known, which is why callers test for null before using the result.
     */
    private static Point unclaimed(String id) {
        for (Point point : Organisation.unclaimedPoints().getPointList()) {
            if (point.getId().equals(id)) {
                return point;
            }
        }
        return null;
    }

    /**
     * The table name is concatenated into the SQL, so a caller may append a WHERE clause, as
     * CacheTest does with sqlite_master. count(*) always yields one row, so moveToFirst finds it.
     */
    static long rows(SQLiteHelper helper, String table) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT count(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void job14_unknownBoxIsReadStoredAndInRange() throws Exception {
        VisorBoxStandIn stand = boxes(unknownBox(""));
        MainActivity activity = startApp().get();
        // Nine seconds covers the eight-second wait an online app makes before reading an unknown
        // box (see FlowRulesTest); the poll then waits for the read to finish and mark the point
        // in range.
        Phone.run(9000);
        Phone.runUntil(() -> unclaimed("vB1765000099") != null && unclaimed("vB1765000099").isInRange());

        // The box received exactly these three writes, in this order.
        assertEquals(Arrays.asList("t", "R", "r"), PointScreenTest.written(stand.boxes.get(0)));
        Point point = unclaimed("vB1765000099");
        assertEquals("Market fountain", point.getName());
        assertEquals("A fountain built in 1890.", point.getDescription());
        assertEquals("https://markt.example/en", point.getURL());
        BoxHardware box = DataCache.getInstance().getBoxHardwareObject("vB1765000099");
        assertTrue(box.supportsPlayMelodyAndSpeakAnnouncementCommand());
        assertFalse(box.supportsAdjustPlaybackVolumeCommand());
        SQLiteHelper helper = new SQLiteHelper(app);
        // The point and its hardware are stored in separate tables, one row each for the single
        // box.
        assertEquals(1, rows(helper, SQLiteHelper.TABLE_POINT_CACHE));
        assertEquals(1, rows(helper, SQLiteHelper.TABLE_BOX_HARDWARE_CACHE));
        // The child row shows two spaces in front because Lists.shown indents children.
        Phone.run(2500);
        assertTrue(Lists.shown(activity.findViewById(R.id.expandableListView)).contains("  Other points"));
    }

    /** Issue 13: a stored box that drops out and comes back is listed again without pausing the screen. */
    @Test
    public void job14_storedBoxThatComesBackIsListedAgain() throws Exception {
        VisorBoxStandIn stand = boxes(unknownBox(""));
        ExpandableListView list = startApp().get().findViewById(R.id.expandableListView);
        Phone.run(9000);
        Phone.runUntil(() -> Lists.shown(list).contains("  Other points"));
        stand.stop();
        // 25 s without the box drops it from the list; 15 s after it advertises again it is back
        // while the activity keeps running.
        Phone.run(25000);
        assertFalse(Lists.shown(list).contains("  Other points"));
        stand.start();
        Phone.run(15000);
        assertTrue(Lists.shown(list).contains("  Other points"));
    }

    /** Return code 1: the body is remembered to be read alone at the next sighting. */
    @Test
    public void job14_bodyThatMustBeReadAlone() throws Exception {
        // The first connection writes "t", "R", "r"; the body then comes from a second connection
        // that writes only "t" and "r", and the description still reaches the point.
        VisorBoxStandIn stand = boxes(unknownBox(", \"bodySeparately\": true"));
        startApp();
        Phone.run(9000);
        Phone.runUntil(() -> unclaimed("vB1765000099") != null);
        assertEquals(Arrays.asList("t", "R", "r", "t", "r"), PointScreenTest.written(stand.boxes.get(0)));
        assertEquals("A fountain built in 1890.", unclaimed("vB1765000099").getDescription());
    }

    /** A box that cannot be connected: one reconnect per request, 10 s, then back-off before the next. */
    @Test
    public void job14_connectFailureReconnectsOnceAndBacksOff() throws Exception {
        VisorBoxStandIn stand = boxes(unknownBox(", \"failConnect\": true"));
        startApp();
        // Robolectric keeps every BluetoothGatt created for a device, so the size of this list
        // counts connection attempts.
        android.bluetooth.BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("C0:FF:EE:00:00:99");
        Phone.run(9000);
        // Two attempts are the first connect plus the one reconnect; three more seconds with no
        // third attempt show the limit.
        Phone.runUntil(() -> shadowOf(device).getBluetoothGatts().size() == 2);
        Phone.run(3000);
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        Phone.run(8000);
        // Once the request is no longer in progress, three seconds pass with no attempt and three
        // more allow the next one, so the pause falls between.
        Phone.runUntil(() -> !VisorBoxWorkManager.isRequestInProgress("C0:FF:EE:00:00:99"));
        Phone.run(3000);
        assertEquals("blocked for 5 s after the failure", 2, shadowOf(device).getBluetoothGatts().size());
        Phone.run(3000);
        Phone.runUntil(() -> shadowOf(device).getBluetoothGatts().size() > 2);
        assertTrue("tried again after the back-off", shadowOf(device).getBluetoothGatts().size() > 2);
    }

    /** Issue 7: with Bluetooth off, a request asks for Bluetooth to be switched on, not for BLE hardware. */
    @Test
    public void job14_requestWithBluetoothOffAsksToEnableIt() {
        List<String> requests = localBroadcasts(AcquireScanPermissionsActivity.REQUEST_NO_SYSTEM_FEATURE_BLE,
                AcquireScanPermissionsActivity.REQUEST_ENABLE_BLUETOOTH_MODULE);
        MainActivity activity = startApp().get();
        // Under this Phone setup a request must ask for Bluetooth to be switched on; the request
        // is enqueued directly, with no scan involved.
        Phone.setUp(app, true, false, true, true);
        VisorBoxWorkManager.enqueueGetDataRequest("vB1765000099", "C0:FF:EE:00:00:99", true);
        Phone.runUntil(() -> !requests.isEmpty());
        assertEquals(Arrays.asList("enable_bluetooth_module"), requests);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Clearing the list means the next assertion sees only what the second setup causes.
        requests.clear();
        Phone.setUp(app, false, true, true, true);
        VisorBoxWorkManager.enqueueGetDataRequest("vB1765000099", "C0:FF:EE:00:00:99", true);
        Phone.runUntil(() -> !requests.isEmpty());
        assertEquals(Arrays.asList("no_system_feature_ble"), requests);
    }
}
