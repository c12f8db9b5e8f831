/*
 * Exercises the main screen as a user meets it: launch, organisations grouped by city, search,
 * expanding groups, the info screen, the simulated box and stopping the scan in the background.
 * Each test launches MainActivity through main() and acts through views, menus or Lists. It lets
 * posted work run with Phone, then compares the rows Lists.shown reads back.
 */
package com.renvera.visorbox.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;


import com.google.android.material.navigation.NavigationView;
import com.renvera.visorbox.app.android.ui.activity.InfoActivity;
import com.renvera.visorbox.app.android.ui.activity.MainActivity;
import com.renvera.visorbox.app.android.util.ApplicationInstance;
import com.renvera.visorbox.detector.android.util.VBDetector;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class MainScreenTest extends AppTest {

    private ActivityController<MainActivity> main() {
        return launch(MainActivity.class, new Intent(app, MainActivity.class));
    }

    private static ExpandableListView list(MainActivity activity) {
        return activity.findViewById(R.id.expandableListView);
    }

    /** Job 1: start from the manifest; public organisations by city, in-range group first. */
    @Test
    public void job1_startListsPublicOrganisationsByCity() throws Exception {
        // The launcher intent from the manifest must resolve to MainActivity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        assertTrue(app instanceof ApplicationInstance);
        assertEquals("Organisations", app.getString(R.string.labelOrganisationListHeading));
        assertEquals("Near you", app.getString(com.renvera.visorbox.detector.android.R.string.specialCityInRange));
        // The notification channel exists before any activity starts, so it is created at
        // application start.
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel(ApplicationInstance.PLAYER_NOTIFICATION_CHANNEL_ID) != null);

        exampleBoxes();
        MainActivity activity = main().get();
        Phone.run(2500);

        assertEquals("Organisations", activity.getSupportActionBar().getTitle().toString());
        assertTrue(VBDetector.getInstance().isScanning());
        // The in-range group comes first, expanded with its child, then collapsed city groups,
        // each with a count in parentheses.
        assertEquals(Arrays.asList("Near you", "  City Museum", "Berlin (2)", "Hamburg (2)", "Other (1)"), Lists.shown(list(activity)));
        Lists.tapGroup(list(activity), 1);
        // Tapping Berlin, group 1, puts its children at rows 3 and 4, after row 0 "Near you", row
        // 1 its child and row 2 "Berlin (2)"; City Museum appears in both groups.
        assertEquals(Arrays.asList("  City Museum", "  Central Library"), Lists.shown(list(activity)).subList(3, 5));
    }

    @Test
    public void job1_emptyListShowsNoOrganisations() throws Exception {
        // An empty organisations map leaves nothing to list, so the empty label shows the
        // no-organisations text.
        firestoreHolds("{\"organizations\": {}}");
        MainActivity activity = main().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labelEmptyList).getVisibility());
        assertEquals("No organisations available.", text(activity.getWindow().getDecorView(), R.id.labelEmptyList));
    }

    /** Job 2: every word must occur in the name; the hint shows only while empty. */
    @Test
    public void job2_searchFiltersByEveryWord() {
        MainActivity activity = main().get();
        EditText search = activity.findViewById(R.id.editSearch);
        assertEquals("Search", search.getHint().toString());

        // Matching ignores case and word order, so "hall TOWN" finds Town Hall; while text is
        // present the hint is cleared.
        search.setText("hall TOWN");
        assertNull(search.getHint());
        assertEquals(Arrays.asList("Hamburg (1)", "  Town Hall"), Lists.shown(list(activity)));

        // No name holds both words, so every group disappears and the empty label switches to the
        // no-match text.
        search.setText("town museum");
        assertEquals(0, list(activity).getExpandableListAdapter().getGroupCount());
        assertEquals("No organisations match the search.", text(activity.getWindow().getDecorView(), R.id.labelEmptyList));

        InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(search, 0);
        // The keyboard's search action hides the keyboard.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        search.setText("");
        assertEquals("Search", search.getHint().toString());
    }

    /** Job 3: a click toggles a group, expanding one collapses the others; the choice survives recreation. */
    @Test
    public void job3_expandOneCollapsesOthersAndSurvivesRecreation() {
        ActivityController<MainActivity> controller = main();
        ExpandableListView list = list(controller.get());
        Lists.tapGroup(list, 0);
        // Phone.run(100) lets the posted expand and collapse work run before the state is read.
        Phone.run(100);
        assertTrue(list.isGroupExpanded(0));
        Lists.tapGroup(list, 1);
        Phone.run(100);
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));

        // The expanded group survives recreation, so the state is saved and restored with the
        // activity.
        controller.recreate();
        Phone.run(500);
        list = list(controller.get());
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));

        Lists.tapGroup(list, 1);
        Phone.run(100);
        assertFalse(list.isGroupExpanded(1));
        ((EditText) controller.get().findViewById(R.id.editSearch)).setText("t");
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1) && list.isGroupExpanded(2));

        // a group collapsed during a search stays collapsed when the search text comes back
        Lists.tapGroup(list, 1);
        Phone.run(100);
        // After recreation the search text is restored together with the collapsed group 1 and the
        // expanded others.
        controller.recreate();
        Phone.run(500);
        list = list(controller.get());
        assertEquals("t", text(controller.get().getWindow().getDecorView(), R.id.editSearch));
        assertTrue(list.isGroupExpanded(0) && !list.isGroupExpanded(1) && list.isGroupExpanded(2));
    }

    /** Job 4: the drawer's info item opens the info screen. */
    @Test
    public void job4_infoScreenShowsVersionAndLinks() {
        MainActivity activity = main().get();
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        // Triggering the drawer item by id starts InfoActivity, which is then launched from the
        // intent it started.
        navigation.getMenu().performIdentifierAction(R.id.menuItemInfo, 0);
        InfoActivity info = launchStarted(activity, InfoActivity.class).get();

        assertEquals("Info", info.getSupportActionBar().getTitle().toString());
        assertEquals("Version: 1.7.0", text(info.getWindow().getDecorView(), R.id.labelApplicationVersion));
        assertEquals("Developed by Renvera", text(info.getWindow().getDecorView(), R.id.labelDeveloper1));
        assertEquals("info@sample-apps.example", text(info.getWindow().getDecorView(), R.id.labelEmailAddress));
        assertEquals("https://sample-apps.example", text(info.getWindow().getDecorView(), R.id.labelWebsite));
        assertEquals("Legal disclosure", text(info.getWindow().getDecorView(), R.id.labelDisclosure));
        assertEquals("Privacy policy", text(info.getWindow().getDecorView(), R.id.labelPrivacyPolicy));
        TextView privacy = info.findViewById(R.id.labelPrivacyPolicy);
        // Links are checked through the URL spans on the text, since the visible text and the
        // target may differ.
        assertEquals("https://sample-apps.example/datenschutz", privacy.getUrls()[0].getURL());
        assertEquals("mailto:info@sample-apps.example", ((TextView) info.findViewById(R.id.labelEmailAddress)).getUrls()[0].getURL());
    }

    /** Job 17: while scanning, the menu adds the example point, shown in range under the unclaimed-points organisation. */
    @Test
    public void job17_simulatedVisorBoxIsShownInRange() {
        MainActivity activity = main().get();
        // While the scan runs, this item adds the simulated box, which 2.5 s later is the first
        // row under Near you.
        shadowOf(activity).clickMenuItem(R.id.menuItemAddSimulatedVisorBoxForTestingPurposes);
        Phone.run(2500);
        List<String> shown = Lists.shown(list(activity));
        assertEquals(Arrays.asList("Near you", "  Other points"), shown.subList(0, 2));
        assertTrue(shown.contains("Other (2)"));

        VBDetector.getInstance().stop();
        // With the scan stopped, the same item shows a toast instead.
        shadowOf(activity).clickMenuItem(R.id.menuItemAddSimulatedVisorBoxForTestingPurposes);
        assertEquals("Please enable the VisorBox scan first.", ShadowToast.getTextOfLatestToast());
    }

    /** Job 19: 2 s after the app leaves the foreground the scan stops; on return it starts again. */
    @Test
    public void job19_backgroundStopsScanAndReturnRestartsIt() throws Exception {
        ActivityController<MainActivity> controller = main();
        assertTrue(VBDetector.getInstance().isScanning());
        controller.pause().stop();
        // This is a real sleep, not Phone.run, because the two-second stop delay passes in real
        // time; 2.3 s leaves 0.3 s to spare.
        Thread.sleep(2300);
        assertFalse(VBDetector.getInstance().isScanning());
        controller.restart().resume();
        assertTrue(VBDetector.getInstance().isScanning());

        // Bluetooth goes off, its scanner with it, and is switched on again while the app is away: the return restarts the scan.
        Phone.setUp(app, true, false, true, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setBleScanAlwaysAvailable(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Phone.run(100);
        assertEquals("Bluetooth is off: the scan for VisorBoxes is disabled.", text(controller.get().getWindow().getDecorView(), R.id.labelBluetoothScanDisabledMessage));
        controller.pause().stop();
        Thread.sleep(2300);
        assertFalse(VBDetector.getInstance().isScanning());
        // Bluetooth is back before the return, so resuming restarts the scan and sets the message
        // to an empty string.
        Phone.setUp(app, true, true, true, true);
        controller.restart().resume();
        assertTrue(VBDetector.getInstance().isScanning());
        assertEquals("", text(controller.get().getWindow().getDecorView(), R.id.labelBluetoothScanDisabledMessage));
    }
}
