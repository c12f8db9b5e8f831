/*
 * Robolectric tests of the BLE scan behind VBDetector and MainActivity: the order in which the
 * detector checks its preconditions, how the main activity answers each request it broadcasts, the
 * scan filters it installs, and how sightings mark points in range, drop them after silence and
 * reach DataCache listeners. Between steps, Phone.setUp switches the phone's BLE support,
 * Bluetooth, location and permissions. restartApp stops the detector and flags the app as back
 * from the background before starting it again. Boxes given through boxes(...) advertise to the
 * running scan until devices.stop().
 */
package com.renvera.visorbox.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.content.Intent;
import android.os.ParcelUuid;
import android.widget.TextView;


import com.renvera.visorbox.app.android.ui.activity.MainActivity;
import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.ui.activity.AcquireScanPermissionsActivity;
import com.renvera.visorbox.detector.android.util.VBDetector;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.List;

/** Job 13: the scan's preconditions, in order, and what a sighting does. */
public class ScanTest extends AppTest {

    private List<String> requests() {
        // The returned list fills as the detector broadcasts these five actions, which is why the
        // test takes it before its first start.
        return localBroadcasts(AcquireScanPermissionsActivity.REQUEST_NO_SYSTEM_FEATURE_BLE,
                AcquireScanPermissionsActivity.REQUEST_BLUETOOTH_SCAN_AND_CONNECT_PERMISSION, AcquireScanPermissionsActivity.REQUEST_LOCATION_PERMISSION,
                AcquireScanPermissionsActivity.REQUEST_ENABLE_BLUETOOTH_MODULE, AcquireScanPermissionsActivity.REQUEST_ENABLE_LOCATION_MODULE);
    }

    private static String scanDisabledMessage(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.labelBluetoothScanDisabledMessage)).getText().toString();
    }

    @Test
    public void job13_preconditionsAreCheckedInOrder() {
        List<String> requests = requests();
        VBDetector detector = VBDetector.getInstance();
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        Phone.setUp(app, false, false, false, false);
        // Without the BLE feature, start returns false and broadcasts the feature request.
        assertFalse(detector.start("", "0000FFF0-0000-1000-8000-00805F9B34FB"));
        // Each step fixes exactly the precondition the previous start stopped on, so each start
        // broadcasts one request, for the next unmet precondition. That yields the expected order:
        // feature, scan permissions, location permission, Bluetooth, location.
        Phone.setUp(app, true, false, false, false);
        detector.start("", "0000FFF0-0000-1000-8000-00805F9B34FB");
        shadowOf(app).grantPermissions(permissions);
        detector.start("", "0000FFF0-0000-1000-8000-00805F9B34FB");
        shadowOf(app).grantPermissions(location);
        detector.start("", "0000FFF0-0000-1000-8000-00805F9B34FB");
        // The arguments are BLE, Bluetooth, GPS and permissions, so only location is still off,
        // and this last start stops on the location module.
        Phone.setUp(app, true, true, false, true);
        detector.start("", "0000FFF0-0000-1000-8000-00805F9B34FB");
        // A short run lets the queued broadcasts arrive before the list is compared.
        Phone.run(100);
        assertEquals(Arrays.asList("no_system_feature_ble", "bluetooth_scan_and_connect_permission", "location_permission",
                "enable_bluetooth_module", "enable_location_module"), requests);
        // No start got past every check, so no scan is running.
        assertFalse(detector.isScanning());
    }

    /** The user leaves the app and, with the phone changed, starts it again. */
    private MainActivity restartApp(boolean ble, boolean bluetoothOn, boolean gpsOn, boolean permissions) {
        // The detector is stopped and the app flagged as back from the background before the phone
        // is changed, so the next start sees the new settings.
        VBDetector.getInstance().stop();
        ((com.renvera.visorbox.app.android.util.ApplicationInstance) app).wasInBackground = true;
        Phone.setUp(app, ble, bluetoothOn, gpsOn, permissions);
        return startApp().get();
    }

    @Test
    public void job13_theActivityAnswersEachRequest() {
        // Without BLE, the activity shows the disabled message instead of making any request.
        MainActivity activity = restartApp(false, true, true, true);
        assertEquals("This device has no Bluetooth LE: the scan for VisorBoxes is disabled.", scanDisabledMessage(activity));

        activity = restartApp(true, true, true, false);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        // An answer with empty arrays counts as a refusal and leads to the permission message.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("Without the Bluetooth permission the scan for VisorBoxes is disabled.", scanDisabledMessage(activity));

        activity = restartApp(true, false, true, true);
        // With Bluetooth off, the activity asks the system to turn it on by starting
        // ACTION_REQUEST_ENABLE for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        activity = restartApp(true, true, false, true);
        // With location off, a dialog titled "Location is off" appears and no scan starts.
        assertEquals("Location is off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(VBDetector.getInstance().isScanning());

        Phone.setUp(app, true, true, true, true);
        // Turning location on and sending PROVIDERS_CHANGED_ACTION is enough to start the scan and
        // clear the message, with no restart of the app.
        activity.sendBroadcast(new Intent(android.location.LocationManager.PROVIDERS_CHANGED_ACTION));
        Phone.run(100);
        assertTrue(VBDetector.getInstance().isScanning());
        assertEquals("", scanDisabledMessage(activity));
    }

    @Test
    public void job13_scanFiltersSightingAndDropOut() throws Exception {
        MainActivity activity = startApp().get();
        ShadowBluetoothLeScanner scanner = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        List<ScanFilter> filters = scanner.getActiveScans().get(0).scanFilters();
        // There are two service filters: the UUID passed to start, and 0xFFE0, the service a box
        // names in its advertising record.
        assertEquals(ParcelUuid.fromString("0000FFF0-0000-1000-8000-00805F9B34FB"), filters.get(0).getServiceUuid());
        assertEquals(ParcelUuid.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"), filters.get(1).getServiceUuid());
        assertEquals(2, filters.size());

        boxes("[" + OrganisationScreenTest.box("vB1765000002", "C0:FF:EE:00:00:02", -60) + "]");
        // The box advertises once a second. After nine seconds the gallery point is in range and
        // carries that box's MAC address, and the list's first entry is "Near you".
        Phone.run(9000);
        Point gallery = PointScreenTest.museumPoint("vB1765000002");
        assertTrue(gallery.isInRange());
        assertEquals("C0:FF:EE:00:00:02", gallery.getCorrespondingVisorBox().getMacAddress());
        assertEquals("Near you", Lists.shown(activity.findViewById(R.id.expandableListView)).get(0));

        devices.stop();
        // After devices.stop() the point is still in range 19 s later but out of range 23 s later,
        // so the drop-out limit lies between those two times.
        Phone.run(19000);
        assertTrue(gallery.isInRange());
        Phone.run(4000);
        assertFalse(gallery.isInRange());
        // Once nothing is in range, the list's first entry is "Berlin (2)" again.
        assertEquals("Berlin (2)", Lists.shown(activity.findViewById(R.id.expandableListView)).get(0));
    }

    @Test
    public void job13_iBeaconFilterWhenAUuidIsGiven() {
        VBDetector.getInstance().start("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "0000FFF0-0000-1000-8000-00805F9B34FB");
        ShadowBluetoothLeScanner scanner = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        List<ScanFilter> filters = scanner.getActiveScans().get(0).scanFilters();
        // A non-empty first argument adds a third filter, on manufacturer id 0x004C, which is the
        // id iBeacon advertisements carry.
        assertEquals(3, filters.size());
        assertEquals(0x004C, filters.get(2).getManufacturerId());
    }

    /** Each point is announced once; list updates wait until 2 s after the last sighting that changed them. */
    @Test
    public void job13_announcedOnceAndDebounced() throws Exception {
        // calls[0] counts onPointInRange and calls[1] counts onCacheUpdated; an array lets the
        // anonymous listener change them.
        int[] calls = new int[2];
        DataCache cache = DataCache.getInstance();
        cache.listenForEvents(new DataCache.DataCacheListener() {
            @Override
            public void onPointInRange(Point point) {
                calls[0]++;
            }

            @Override
            public void onCacheUpdated() {
                calls[1]++;
            }
        });
        // The organisations' and the museum's points' first snapshots each update the list once.
        PointScreenTest.museumPoint("vB1765000001");
        // The test waits for the two snapshot updates, then resets the count so that only updates
        // caused by sightings are counted.
        Phone.runUntil(() -> calls[1] == 2);
        calls[1] = 0;
        // Sightings arrive at 0 ms, 1000 ms and 2900 ms. The first two announce their points once
        // each; the second also moves the pending update from 2000 ms to 3000 ms.
        cache.setVisorBoxInRange("vB1765000001", "C0:FF:EE:00:00:01", -60);
        Phone.run(1000);
        cache.setVisorBoxInRange("vB1765000002", "C0:FF:EE:00:00:02", -60);
        Phone.run(1900);
        // This repeat sighting of an announced point, only with a stronger signal, announces
        // nothing and leaves the pending update where it was.
        cache.setVisorBoxInRange("vB1765000001", "C0:FF:EE:00:00:01", -50);
        assertEquals(2, calls[0]);
        assertEquals(0, calls[1]);
        // By 3100 ms the one debounced update, due at 3000 ms, has fired.
        Phone.run(200);
        assertEquals(1, calls[1]);
    }
}
