package com.renvera.visorbox.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.ExpandableListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.renvera.visorbox.app.android.ui.activity.MainActivity;
import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.ui.adapter.OrganisationByCityAdapter;
import com.renvera.visorbox.detector.android.ui.adapter.points.PointsInRangeAdapter;
import com.renvera.visorbox.detector.android.util.VBDetector;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxCommand;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxRequest;
import com.renvera.visorbox.detector.android.visorbox.bt.worker.VisorBoxWorkManager;
import com.renvera.visorbox.detector.android.visorbox.bt.worker.VisorBoxWorker;
import com.renvera.visorbox.stub.VisorBoxStandIn;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/** The rules the scan, the cache, the lists and the worker rest on. */
public class FlowRulesTest extends AppTest {

    /**
     * n is a single digit placed in both name and address. For n = 1 the name is vB1765000910, ten
     * digits after vB as the name rule needs, and the address ends in 10; n above 9 would add a
     * digit.
     */
    private static String unknown(int n, boolean failConnect) {
        return "{\"name\": \"vB17650009" + n + "0\", \"address\": \"C0:FF:EE:00:09:" + n + "0\", \"rssi\": -70, \"digitalVersion\": 16,"
                + " \"header\": {\"names\": {\"en\": \"Box " + n + "\"}}, \"body\": {}, \"failConnect\": " + failConnect + "}";
    }

    /**
     * Counts the boxes held in devices that have at least one GATT on record, so a box tried
     * several times still counts once.
     */
    private int connectedDevices() {
        int count = 0;
        for (VisorBoxStandIn.Box box : devices.boxes) {
            BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(box.address);
            count += shadowOf(device).getBluetoothGatts().isEmpty() ? 0 : 1;
        }
        return count;
    }

    @Test
    public void inRangeGroupCannotBeCollapsedOthersStartCollapsed() throws Exception {
        boxes("[" + OrganisationScreenTest.box("vB1765000001", "C0:FF:EE:00:00:01", -60) + "]");
        MainActivity main = startApp().get();
        Phone.run(2500);
        ExpandableListView list = main.findViewById(R.id.expandableListView);
        OrganisationByCityAdapter adapter = (OrganisationByCityAdapter) list.getExpandableListAdapter();
        // The in-range group comes first, starts expanded and cannot be collapsed, so the tap
        // below leaves it open. expandAndCollapseGroups with true opens the rest, as group 3
        // shows.
        assertFalse(adapter.getGroupIsCollapsable(0));
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        Lists.tapGroup(list, 0);
        Phone.run(100);
        assertTrue(list.isGroupExpanded(0));
        adapter.expandAndCollapseGroups(list, true);
        assertTrue(list.isGroupExpanded(3));
    }

    /** The nearest point is replaced only by one stronger by more than 5. */
    @Test
    public void nearestPointThreshold() throws Exception {
        PointScreenTest.museumPoint("vB1765000001");
        DataCache cache = DataCache.getInstance();
        // -60 against -62 makes the first box the nearest.
        cache.setVisorBoxInRange("vB1765000001", "C0:FF:EE:00:00:01", -60);
        cache.setVisorBoxInRange("vB1765000002", "C0:FF:EE:00:00:02", -62);
        PointsInRangeAdapter adapter = new PointsInRangeAdapter(app, PointScreenTest.museum(), "", new HashMap<>(), null);
        adapter.notifyDataSetChanged();
        assertEquals("vB1765000001", adapter.getChild(0, 0).getId());
        // -55 is stronger than -60 by exactly 5, not more, so refreshNearestPoint reports no
        // change; -54 is stronger by 6 and takes over.
        cache.setVisorBoxInRange("vB1765000002", "C0:FF:EE:00:00:02", -55);
        assertFalse(adapter.refreshNearestPoint());
        cache.setVisorBoxInRange("vB1765000002", "C0:FF:EE:00:00:02", -54);
        assertTrue(adapter.refreshNearestPoint());
        assertEquals("vB1765000002", adapter.getChild(0, 0).getId());
    }

    /** Names: vB and ten digits, from the device or else the scan record. */
    @Test
    public void nameSchemaAndScanRecordFallBack() throws Exception {
        // The first name has nine digits and the second the wrong prefix, so neither is accepted;
        // the third advertises a name outside the schema.
        boxes("[" + OrganisationScreenTest.box("vB176500001", "C0:FF:EE:00:00:01", -60) + ","
                + OrganisationScreenTest.box("xB1765000002", "C0:FF:EE:00:00:02", -60) + ","
                + OrganisationScreenTest.box("anything", "C0:FF:EE:00:00:03", -60) + ","
                + OrganisationScreenTest.box("vB1765000004", "C0:FF:EE:00:00:04", -60) + "]");
        // Gives the third box's device a valid name, under which it is then found although its
        // scan entry does not match.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("C0:FF:EE:00:00:03")).setName("vB1765000003");
        startApp();
        Phone.run(1500);
        DataCache cache = DataCache.getInstance();
        assertEquals(null, cache.getInformationAboutVisorBoxInRange("vB176500001"));
        assertEquals(null, cache.getInformationAboutVisorBoxInRange("xB1765000002"));
        assertEquals("C0:FF:EE:00:00:03", cache.getInformationAboutVisorBoxInRange("vB1765000003").macAddress);
        assertEquals("C0:FF:EE:00:00:04", cache.getInformationAboutVisorBoxInRange("vB1765000004").macAddress);
    }

    /** Online, an unknown box waits 8 s for Firestore before it is read; offline it is read at once. */
    @Test
    public void eightSecondWindowOnlineNoneOffline() throws Exception {
        boxes("[" + unknown(1, false) + "]");
        startApp();
        // The network is online by default: at 7.5 s nothing is connected and by 9 s the read has
        // begun, which brackets the eight-second wait.
        Phone.run(7500);
        assertEquals(0, connectedDevices());
        Phone.run(1500);
        Phone.runUntil(() -> connectedDevices() == 1);
        assertEquals(1, connectedDevices());
    }

    @Test
    public void offlineAnUnknownBoxIsReadAtOnce() throws Exception {
        // With no active network at start, the unknown box is read without the wait, within 1.5 s
        // plus the poll.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        boxes("[" + unknown(1, false) + "]");
        startApp();
        Phone.run(1500);
        Phone.runUntil(() -> connectedDevices() == 1);
        assertEquals(1, connectedDevices());
    }

    /** A fourth box seen while three requests are queued or running is not read. */
    @Test
    public void atMostThreeRequestsAtOnce() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // These three boxes fail to connect, so their requests stay busy and fill every place
        // before the fourth box appears.
        boxes("[" + unknown(1, true) + "," + unknown(2, true) + "," + unknown(3, true) + "]");
        startApp();
        Phone.runUntil(() -> connectedDevices() > 0);
        VisorBoxStandIn fourth = new VisorBoxStandIn(app, "[" + unknown(4, false) + "]");
        fourth.start();
        Phone.run(3000);
        fourth.stop();
        // The fourth box received no write and no request exists for its address, so it was
        // dropped, not queued.
        assertTrue(fourth.boxes.get(0).received.isEmpty());
        assertFalse(VisorBoxWorkManager.isRequestInProgress("C0:FF:EE:00:09:40"));
    }

    /** The requests that workers report finished, as they arrive. */
    private List<VisorBoxRequest> finishedRequests() {
        // LocalBroadcastManager delivers on the main looper, so this list grows only while a Phone
        // call runs the looper.
        List<VisorBoxRequest> finished = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(VisorBoxRequest.fromString(intent.getStringExtra(VisorBoxRequest.JSON_SERIALIZED)));
            }
        }, new IntentFilter(VisorBoxWorker.VISOR_BOX_REQUEST_FINISHED));
        return finished;
    }

    /** Runs a worker for the box's first commands, the digital version and the given one. */
    private UUID work(int n, VisorBoxCommand command) throws Exception {
        VisorBoxRequest request = new VisorBoxRequest.Builder().setId("vB17650009" + n + "0").setAddress("C0:FF:EE:00:09:" + n + "0")
                .addCommand(VisorBoxCommand.getDigitalVersion()).addCommand(command).build();
        // Enqueued straight through WorkManager rather than VisorBoxWorkManager; the returned id
        // lets a test cancel this worker.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(VisorBoxWorker.class)
                .setInputData(new Data.Builder().putString(VisorBoxRequest.JSON_SERIALIZED, request.toJson().toString()).build()).build();
        WorkManager.getInstance(app).enqueue(work);
        return work.getId();
    }

    /** Commands that need it are preceded by the password; the box's answers complete each command. */
    @Test
    public void workerAuthorizesBeforeAWriteCommand() throws Exception {
        VisorBoxStandIn stand = boxes("[" + unknown(1, false) + "]");
        List<VisorBoxRequest> finished = finishedRequests();
        work(1, VisorBoxCommand.setHeader("{\"a\":1}"));
        Phone.runUntil(() -> !finished.isEmpty());

        // The first write is "t", the second is compared in full, and the third is checked only by
        // its first byte. The digital-version response echoes the 16 set in unknown.
        assertEquals("t", new String(stand.boxes.get(0).received.get(0)));
        assertEquals("L\0\0\0\0", new String(stand.boxes.get(0).received.get(1)));
        assertEquals((byte) 0xEC, stand.boxes.get(0).received.get(2)[0]);
        assertEquals(16, finished.get(0).getCommandFromList(VisorBoxCommand.ID_GET_DIGITAL_VERSION).getResponse()[0]);
        assertTrue(finished.get(0).wasSuccessful());
    }

    /** A device without the box service fails each command as a connect error; a cancelled worker lets go of its connection. */
    @Test
    public void workerFailsWithoutTheServiceAndReleasesACancelledConnection() throws Exception {
        // "}$" matches only the final brace, so the flag lands inside the box object rather than
        // inside its header or body.
        String noService = unknown(1, false).replaceAll("}$", ", \"hasService\": false}");
        String silent = unknown(2, false).replaceAll("}$", ", \"ready\": false}");
        boxes("[" + noService + "," + silent + "]");
        List<VisorBoxRequest> finished = finishedRequests();
        work(1, VisorBoxCommand.getHeader());
        Phone.runUntil(() -> !finished.isEmpty());
        // No command can run without the service, so every command in the finished request carries
        // the connect-failure code.
        for (VisorBoxCommand command : finished.get(0).getCommandList()) {
            assertEquals(VisorBoxCommand.RC_CONNECTION_FAILED, command.getReturnCode());
        }

        UUID id = work(2, VisorBoxCommand.getHeader());
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("C0:FF:EE:00:09:20");
        // Waits until the silent box's GATT is connected, so the cancellation hits a worker that
        // holds an open connection.
        Phone.runUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty() && shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isConnected());
        android.bluetooth.BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        WorkManager.getInstance(app).cancelWorkById(id);
        // Polling instead of waiting a fixed time keeps the check independent of when the worker
        // notices the cancellation.
        Phone.runUntil(() -> shadowOf(gatt).isClosed());
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** Job 17: a point from a JSON file is added and shown in range; a missing file adds nothing. */
    @Test
    public void simulatedPointFromAFile() throws Exception {
        startApp();
        File file = File.createTempFile("point", ".json");
        file.deleteOnExit();
        // The file holds only an id and a name, yet the point is listed in range under the
        // unclaimed-points organisation.
        Files.write(file.toPath(), "{\"id\": \"vB1765000777\", \"names\": {\"en\": \"From a file\"}}".getBytes(StandardCharsets.UTF_8));
        assertTrue(VBDetector.getInstance().addSimulatedPointFromExternalFile(file));
        Point point = DataCache.getInstance().getPointList(com.renvera.visorbox.detector.android.point.Organisation.unclaimedPoints()).get(0);
        assertEquals("From a file", point.getName());
        assertTrue(point.isInRange());
        assertFalse(VBDetector.getInstance().addSimulatedPointFromExternalFile(new File(file.getPath() + ".missing")));
    }
}
