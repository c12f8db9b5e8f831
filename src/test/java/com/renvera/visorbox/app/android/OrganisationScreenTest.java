/*
 * Robolectric tests of the organisation screen, PointListActivity, covering jobs 5 to 8. Each test
 * reaches the screen as a user would: it expands a group in MainActivity's list and taps the
 * organisation's row. It then drives the TabLayout and ViewPager2 and inspects the details,
 * all-points and in-range fragments. Data comes from the AppTest fixture, replaced through
 * firestoreHolds or extended with scanned boxes through boxes. Phone.run is called between steps
 * so that posted work, pager moves and list refreshes are applied before the assertions read the
 * views.
 */
package com.renvera.visorbox.app.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.renvera.visorbox.app.android.ui.activity.MainActivity;
import com.renvera.visorbox.app.android.ui.activity.PointListActivity;
import com.renvera.visorbox.app.android.ui.activity.VisorBoxActivity;
import com.renvera.visorbox.app.android.ui.fragment.pointlist.AllPointsFragment;
import com.renvera.visorbox.app.android.ui.fragment.pointlist.OrganisationDetailsFragment;
import com.renvera.visorbox.app.android.ui.fragment.pointlist.PointsInRangeFragment;
import com.renvera.visorbox.detector.android.point.Point;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/**
 * app, launch, launchStarted, text, firestoreHolds and boxes are inherited from AppTest.
 */
public class OrganisationScreenTest extends AppTest {

    /** Opens the organisation as the user does: a tap on its row in the main list. */
    private ActivityController<PointListActivity> open(String organisationName) {
        // Each call launches a fresh MainActivity, so a test that opens two organisations gets two
        // separate screens.
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class)).get();
        ExpandableListView list = main.findViewById(R.id.expandableListView);
        // Searches every child of every group by toString, since the test does not know which
        // group holds the organisation.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (list.getExpandableListAdapter().getChild(g, c).toString().equals(organisationName)) {
                    // The group is tapped first and time is run so that its children are laid out
                    // before the child tap.
                    Lists.tapGroup(list, g);
                    Phone.run(100);
                    Lists.tapChild(list, g, c);
                    return launchStarted(main, PointListActivity.class);
                }
            }
        }
        // Fails with the organisation's name when no row matches.
        throw new AssertionError(organisationName + " not listed");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(PointListActivity activity, Class<T> fragmentClass) {
        // Returns the first attached fragment of the wanted class. The callers select the matching
        // tab and run time before the lookup.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError(fragmentClass.getSimpleName() + " not shown");
    }

    private static int iconOf(TabLayout.Tab tab) {
        // Reads the drawable resource id that the tab icon was created from, which tells a filled
        // icon from an outlined one.
        return shadowOf(tab.getIcon()).getCreatedFromResId();
    }

    /** Job 5: title, three tabs whose taps and swipes stay in step, the selected tab survives recreation. */
    @Test
    public void job5_organisationScreenTabs() {
        ActivityController<PointListActivity> controller = open("City Museum");
        PointListActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        ViewPager2 pager = activity.findViewById(R.id.pager);

        assertEquals("City Museum", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, tabs.getTabCount());
        // At start, tab 0 is selected and shows its filled icon, while tab 2 shows its outlined
        // one.
        assertEquals(R.drawable.tab_icon_organisation_details_filled, iconOf(tabs.getTabAt(0)));
        assertEquals(R.drawable.tab_icon_all_points_outlined, iconOf(tabs.getTabAt(2)));
        assertEquals("Details: about this organisation", text(activity.getWindow().getDecorView(), R.id.labelTabDescription));
        // The fixture gives City Museum five points in the data cache.
        assertEquals(5, com.renvera.visorbox.detector.android.cache.DataCache.getInstance().getPointList(activity.getOrganisation()).size());

        // Selecting a tab must move the pager and swap the filled and outlined icons of both tabs.
        tabs.getTabAt(2).select();
        Phone.run(100);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.tab_icon_all_points_filled, iconOf(tabs.getTabAt(2)));
        assertEquals(R.drawable.tab_icon_organisation_details_outlined, iconOf(tabs.getTabAt(0)));

        // Moving the pager directly must move the tab selection and the description label the
        // other way round.
        pager.setCurrentItem(1);
        Phone.run(100);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals("In range: the points near you", text(activity.getWindow().getDecorView(), R.id.labelTabDescription));

        // After recreation, the new activity's views are read through the controller, and both the
        // tab and the page must come back as 1.
        controller.recreate();
        Phone.run(500);
        assertEquals(1, ((TabLayout) controller.get().findViewById(R.id.tabLayout)).getSelectedTabPosition());
        assertEquals(1, ((ViewPager2) controller.get().findViewById(R.id.pager)).getCurrentItem());
    }

    /** Job 6: the organisation's details; absent ones hidden. */
    @Test
    public void job6_detailsShowWhatTheOrganisationHas() {
        View details = fragment(open("City Museum").get(), OrganisationDetailsFragment.class).getView();
        assertEquals("City Museum", text(details, R.id.labelOrganisationName));
        assertEquals("The history of the city to listen to.", text(details, R.id.labelOrganisationDescription));
        assertEquals("Address: Museumsinsel 1, 10178 Berlin", text(details, R.id.labelOrganisationPostAdress));
        assertEquals("E-mail: info@museum.example", text(details, R.id.labelOrganisationEmailAddress));
        assertEquals("Phone: +49 30 1234567", text(details, R.id.labelOrganisationPhoneNumber));
        assertEquals("Website: https://museum.example", text(details, R.id.labelOrganisationWebsite));

        // The Zoo fixture has a city but no street, so the address line shows "City: Hamburg", and
        // its missing description, phone and e-mail rows are GONE.
        details = fragment(open("Zoo").get(), OrganisationDetailsFragment.class).getView();
        assertEquals("City: Hamburg", text(details, R.id.labelOrganisationPostAdress));
        assertEquals(View.GONE, details.findViewById(R.id.labelOrganisationDescription).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.labelOrganisationPhoneNumber).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.labelOrganisationEmailAddress).getVisibility());
    }

    /** Job 7: all points grouped by floor, outdoor first; search; a tap opens the point. */
    @Test
    public void job7_allPointsByFloor() {
        PointListActivity activity = open("City Museum").get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        Phone.run(500);
        View view = fragment(activity, AllPointsFragment.class).getView();
        ExpandableListView list = view.findViewById(R.id.expandableListView);

        // The groups are Outdoors first, then floors in ascending order, each with its point
        // count.
        assertEquals(Arrays.asList("Outdoors (1)", "1. basement (1)", "ground floor (1)", "1. upper storey (1)", "2. half storey (1)"),
                Lists.shown(list));
        // Expanding group 2, the ground floor, inserts its one child at row 3, indented by two
        // spaces.
        Lists.tapGroup(list, 2);
        Phone.run(100);
        assertEquals("  Entrance hall\nTickets and cloakroom\nFloor: ground floor", Lists.shown(list).get(3));

        EditText search = view.findViewById(R.id.editSearch);
        // Searching narrows the list to the matching group with its child already shown.
        search.setText("cellar");
        assertEquals(Arrays.asList("1. basement (1)", "  Vaulted cellar\nFloor: 1. basement"), Lists.shown(list));
        search.setText("nothing like it");
        // A search with no hit shows the no-match message in the empty label.
        assertEquals("No points match the search.", text(view, R.id.labelEmptyList));

        // The filter is reapplied so that child (0, 0) is the cellar point before it is tapped.
        search.setText("cellar");
        Lists.tapChild(list, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VisorBoxActivity.class.getName(), intent.getComponent().getClassName());
        // The tap starts VisorBoxActivity with the Point passed as a serializable extra.
        assertEquals("vB1765000004", ((Point) intent.getSerializableExtra(VisorBoxActivity.KEY_POINT)).getId());
    }

    @Test
    public void job7_organisationWithoutPoints() throws Exception {
        // Replaces the data with one public organisation that has no points. Its message differs
        // from the no-match message of a search.
        firestoreHolds("{\"organizations\": {\"o\": {\"isPublic\": true, \"names\": {\"en\": \"Empty House\"}}}}");
        PointListActivity activity = open("Empty House").get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        Phone.run(500);
        assertEquals("No points available.", text(fragment(activity, AllPointsFragment.class).getView(), R.id.labelEmptyList));
    }

    /** Job 8: nearest point and all points in range, refreshed; the message when none is in range. */
    @Test
    public void job8_pointsInRange() throws Exception {
        PointListActivity activity = open("City Museum").get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        Phone.run(500);
        View view = fragment(activity, PointsInRangeFragment.class).getView();
        ExpandableListView list = view.findViewById(R.id.expandableListView);
        // Before any box is seen, the list is GONE and the empty label is shown instead.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.labelEmptyList).getVisibility());
        assertEquals("No points in range.", text(view, R.id.labelEmptyList));

        // Two boxes with RSSI -70 and -60 are reported, and 3.5 s of time lets the in-range list
        // refresh.
        boxes("[" + box("vB1765000001", "C0:FF:EE:00:00:01", -70) + "," + box("vB1765000002", "C0:FF:EE:00:00:02", -60) + "]");
        Phone.run(3500);
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> shown = Lists.shown(list);
        assertEquals(Arrays.asList("Nearest point", "  Picture gallery\nFloor: 1. upper storey", "All points in range (2)"), shown.subList(0, 3));

        ((EditText) view.findViewById(R.id.editSearch)).setText("hall");
        assertEquals(Arrays.asList("Nearest point", "  Picture gallery\nFloor: 1. upper storey", "Search results (1)",
                "  Entrance hall\nTickets and cloakroom\nFloor: ground floor"), Lists.shown(list));
    }

    /**
     * Builds the JSON for one scanned box. Only name, address and rssi vary, while digitalVersion,
     * header and body are fixed.
     */
    static String box(String name, String address, int rssi) {
        return "{\"name\": \"" + name + "\", \"address\": \"" + address + "\", \"rssi\": " + rssi
                + ", \"digitalVersion\": 18, \"header\": {}, \"body\": {}}";
    }
}
