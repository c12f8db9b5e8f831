/*
 * Tests three separate features. It checks the accessibility actions and spoken output on point
 * rows, along with the content descriptions of group headers. It checks that a point with an
 * unknown organisation leaves the unclaimed group once its organisation is found. It also builds a
 * raw advertisement by hand to check the scan filter, beacon parsing and the JSON round trip. The
 * action helpers read labels straight from each view's accessibility node.
 */
package com.renvera.visorbox.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.speech.tts.TextToSpeech;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renvera.visorbox.app.android.ui.activity.MainActivity;
import com.renvera.visorbox.detector.android.ibeacon.BeaconUtils;
import com.renvera.visorbox.detector.android.ibeacon.IBeacon;
import com.renvera.visorbox.detector.android.ibeacon.IBeaconScanFilterUtils;
import com.renvera.visorbox.detector.android.ui.adapter.points.PointsBySectionAdapter;
import com.renvera.visorbox.detector.android.util.TTSWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class AccessibilityAndBeaconTest extends AppTest {

    /**
     * Unlabelled actions are skipped, so only the row's custom actions are listed, in the order
     * the node returns them.
     */
    private static List<String> actionLabels(View view) {
        List<String> labels = new ArrayList<>();
        for (AccessibilityNodeInfo.AccessibilityAction action : view.createAccessibilityNodeInfo().getActionList()) {
            if (action.getLabel() != null) {
                labels.add(action.getLabel().toString());
            }
        }
        return labels;
    }

    /**
     * Returns the first action whose label matches, or fails the test with the missing label as
     * its message.
     */
    private static int actionId(View view, String label) {
        for (AccessibilityNodeInfo.AccessibilityAction action : view.createAccessibilityNodeInfo().getActionList()) {
            if (action.getLabel() != null && action.getLabel().toString().equals(label)) {
                return action.getId();
            }
        }
        throw new AssertionError(label);
    }

    /** Job 18: point rows speak their description or directions, offer detection in range; headers announce their state. */
    @Test
    public void job18_rowActionsSpeakAndHeadersAnnounce() throws Exception {
        // Before reading rows, one box is advertised and the app runs 2.5 seconds, so the point
        // can be seen in range.
        boxes("[" + OrganisationScreenTest.box("vB1765000001", "C0:FF:EE:00:00:01", -60) + "]");
        MainActivity main = startApp().get();
        Phone.run(2500);
        TTSWrapper.getInstance();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's success callback is invoked by hand, so later announcements are spoken at
        // once rather than held as pending.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        PointsBySectionAdapter adapter = new PointsBySectionAdapter(main, PointScreenTest.museum(), "", new HashMap<>(), null);
        PointScreenTest.museumPoint("vB1765000001");
        adapter.notifyDataSetChanged();
        ExpandableListView list = new ExpandableListView(main);
        // Asks for the first child of group 2 with no view to recycle, so the adapter inflates a
        // new row.
        View entranceRow = adapter.getChildView(2, 0, false, null, list);
        View entrance = entranceRow.findViewById(com.renvera.visorbox.detector.android.R.id.labelObjectName);
        // This point offers three actions in this order, and the last one exists only for a point
        // in range.
        assertEquals(List.of("Read description", "Read directions", "Play sound on the box"), actionLabels(entrance));
        entrance.performAccessibilityAction(actionId(entrance, "Read directions"), null);
        // The shadow engine records the last text spoken, which shows the action reached the
        // speech engine.
        assertEquals("Straight on through the revolving door.", shadowOf(engine).getLastSpokenText());

        View cellar = adapter.getChildView(1, 0, false, null, list).findViewById(com.renvera.visorbox.detector.android.R.id.labelObjectName);
        assertEquals(List.of("Read directions"), actionLabels(cellar));
        // The detect button is invisible rather than gone, so the row keeps its layout for a point
        // that is not in range.
        assertEquals(View.INVISIBLE, ((View) cellar.getParent()).findViewById(com.renvera.visorbox.detector.android.R.id.buttonDetectVisorBox).getVisibility());
        // A recycled row offers only the actions of the point it is bound to now.
        adapter.getChildView(1, 0, false, entranceRow, list);
        // The same label view object now carries only the cellar's action, so the entrance's
        // actions were removed when the row was rebound.
        assertEquals(List.of("Read directions"), actionLabels(entrance));

        TextView header = (TextView) adapter.getGroupView(0, false, null, list);
        assertEquals("Outdoors, collapsed, 1 point", header.getContentDescription().toString());
        // This header comes from the adapter on screen, asked for expanded, so its description
        // reports expanded and counts organisations.
        header = (TextView) ((ExpandableListView) main.findViewById(R.id.expandableListView)).getExpandableListAdapter().getGroupView(1, true, null, list);
        assertEquals("Berlin, expanded, 2 organisations", header.getContentDescription().toString());
    }

    /** Job 20: a point of no known organisation is listed under the unclaimed points until found in its organisation. */
    @Test
    public void job20_unclaimedPointLeavesWhenItsOrganisationIsFound() throws Exception {
        // One public organisation and one public point that names it, so the point's organisation
        // can be found once the point is detected.
        firestoreHolds("{\"organizations\": {\"o\": {\"isPublic\": true, \"names\": {\"en\": \"Harbour\"}, \"city\": \"Kiel\"}},"
                + " \"points\": {\"vB0000000001\": {\"isPublic\": true, \"organizationID\": \"o\", \"names\": {\"en\": \"Pier\"}}}}");
        MainActivity main = startApp().get();
        shadowOf(main).clickMenuItem(R.id.menuItemAddSimulatedVisorBoxForTestingPurposes);
        Phone.run(2500);
        ExpandableListView list = main.findViewById(R.id.expandableListView);
        // Leading spaces mark child rows, and the point is counted both under its city and under
        // the other points.
        assertEquals(List.of("Near you", "  Harbour", "  Other points", "Kiel (1)", "Other (1)"), Lists.shown(list));

        boxes("[" + OrganisationScreenTest.box("vB0000000001", "C0:FF:EE:00:00:01", -60) + "]");
        Phone.run(5000);
        // After the box with the point's id advertises for 5 seconds, the other-points rows
        // disappear and only the organisation's rows remain.
        assertEquals(List.of("Near you", "  Harbour", "Kiel (1)"), Lists.shown(list));
    }

    /** Job 21: the iBeacon scan filter, pattern and IBeacon built from a scan record, and its JSON. */
    @Test
    public void job21_iBeacon() throws Exception {
        UUID uuid = UUID.fromString("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        byte[] record = new byte[30];
        // The bytes form a flags structure (length 2, type 0x01, value 0x06), then the
        // manufacturer structure header: length 0x1A (26), type 0xFF, company id 0x004C with the
        // low byte first, and the 0x02 0x15 prefix.
        byte[] head = {2, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // The UUID, major and minor fill bytes 9 to 28 big-endian; byte 29, the last of the 26
        // counted, stays 0.
        java.nio.ByteBuffer.wrap(record, 9, 20).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 0xABCD).putShort((short) 7);
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
        ScanResult result = new ScanResult(device, 0x11, BluetoothDevice.PHY_LE_1M, 0, ScanResult.SID_NOT_PRESENT,
                ScanResult.TX_POWER_NOT_PRESENT, -60, 0, ScanRecord.parseFromBytes(record), 0);

        // The filter matches only the UUID it was built for, and a random UUID fails on the same
        // record.
        assertTrue(IBeaconScanFilterUtils.getScanFilter(uuid).matches(result));
        assertFalse(IBeaconScanFilterUtils.getScanFilter(UUID.randomUUID()).matches(result));
        // The second element of the pair is passed on as the position for parsing.
        Pair<Boolean, Integer> pattern = BeaconUtils.isBeaconPattern(result);
        assertTrue(pattern.first);
        IBeacon beacon = BeaconUtils.createBeaconFromScanRecord(record, pattern.second);
        // 0xABCD is expected as the positive int 43981, so the major is read as unsigned rather
        // than as a negative short.
        assertEquals(new IBeacon(uuid, 0xABCD, 7), beacon);
        // Building an IBeacon from its own JSON must give an equal beacon.
        assertEquals(beacon, new IBeacon(beacon.toJson()));
    }
}
