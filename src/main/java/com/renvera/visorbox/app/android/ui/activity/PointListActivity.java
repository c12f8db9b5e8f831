/*
 * Shows an organisation's points in three swipeable tabs: organisation details, points in range
 * and all points. The Tab enum fixes each page's position, icons and label. TabAdapter turns a
 * position into the matching fragment and icon, and onCreate builds the TabLayout from it and
 * keeps TabLayout and ViewPager2 in step through two listeners. The organisation and the selected
 * tab come from the launching intent or from saved state, and onSaveInstanceState stores them
 * again. Fragments register themselves through setCurrentlyVisibleFragment, and onCacheUpdated
 * forwards cache refreshes to whichever fragment registered last.
 */
package com.renvera.visorbox.app.android.ui.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.renvera.visorbox.app.android.R;
import com.renvera.visorbox.app.android.ui.UiHelper;
import com.renvera.visorbox.app.android.ui.fragment.pointlist.AllPointsFragment;
import com.renvera.visorbox.app.android.ui.fragment.pointlist.OrganisationDetailsFragment;
import com.renvera.visorbox.app.android.ui.fragment.pointlist.PointListBaseFragment;
import com.renvera.visorbox.app.android.ui.fragment.pointlist.PointsInRangeFragment;
import com.renvera.visorbox.app.android.util.ApplicationInstance;
import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.point.Organisation;
import com.renvera.visorbox.detector.android.point.Point;

import timber.log.Timber;

public class PointListActivity extends AbstractActivity implements PointListActivityController {

    /**
     * Extra and saved-state key for a Serializable Organisation; on first start onCreate reads it
     * from the launching intent's extras.
     */
    public static final String KEY_ORGANISATION = "organisation";
    private static String KEY_SELECTED_TAB = "selectedTab";

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private TextView labelBluetoothScanDisabledMessage;
    private TextView labelTabDescription;

    private Organisation organisation;
    private Tab selectedTab;
    /**
     * Target of onCacheUpdated. It is cleared in onCreate and set only through
     * setCurrentlyVisibleFragment, so refreshes are dropped until a fragment registers.
     */
    private PointListBaseFragment currentlyVisibleFragment;

    /**
     * Each constant carries its pager position, outlined and filled icons, and a name and
     * description. The texts are read from string resources once, when the enum is first loaded.
     */
    public enum Tab {
        ORGANISATION_DETAILS(
                0,
                R.drawable.tab_icon_organisation_details_outlined,
                R.drawable.tab_icon_organisation_details_filled,
                ApplicationInstance.getStringResource(R.string.organisationDetailsFragmentName),
                ApplicationInstance.getStringResource(R.string.organisationDetailsFragmentDescription)
        ),
        POINTS_IN_RANGE(
                1,
                R.drawable.tab_icon_points_in_range_outlined,
                R.drawable.tab_icon_points_in_range_filled,
                ApplicationInstance.getStringResource(R.string.pointsInRangeFragmentName),
                ApplicationInstance.getStringResource(R.string.pointsInRangeFragmentDescription)
        ),
        ALL_POINTS(
                2,
                R.drawable.tab_icon_all_points_outlined,
                R.drawable.tab_icon_all_points_filled,
                ApplicationInstance.getStringResource(R.string.allPointsFragmentName),
                ApplicationInstance.getStringResource(R.string.allPointsFragmentDescription)
        );

        public int position;
        public int iconResource;
        public int iconResourceSelected;
        public String name;
        public String description;

        /**
         * Scans by the position field rather than ordinal(). A position with no constant yields
         * null, which the adapter helpers turn into "" or -1.
         */
        public static Tab getTabAtPosition(int position) {
            for (Tab tab : Tab.values()) {
                if (tab.position == position) {
                    return tab;
                }
            }

            return null;
        }

        Tab(int position, int iconResource, int iconResourceSelected, String name, String description) {
            this.position = position;
            this.iconResource = iconResource;
            this.iconResourceSelected = iconResourceSelected;
            this.name = name;
            this.description = description;
        }

        /**
         * Builds "name: description" and passes the range 0 to name.length()+1 to
         * UiHelper.styleString, which covers the name plus its colon; for name "All" and
         * description "x" the text is "All: x" and the range is 0 to 4.
         */
        public SpannableString getNameAndDescription() {
            return UiHelper.styleString(String.format("%1$s: %2$s", name, description), 0, name.length() + 1, true, true, false);
        }
    }

    /**
     * Feeds ViewPager2 one fragment per Tab. It also serves the per-position label and icon
     * lookups used when building and restyling the tabs.
     */
    private class TabAdapter extends FragmentStateAdapter {
        public TabAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        /**
         * Maps the page position to its Tab and returns a new fragment instance for it whenever
         * the state adapter needs that page.
         */
        @Override
        public Fragment createFragment(int position) {
            Tab tab = Tab.getTabAtPosition(position);

            if (tab != null) {
                switch (tab) {
                    case ORGANISATION_DETAILS:
                        return OrganisationDetailsFragment.newInstance();
                    case POINTS_IN_RANGE:
                        return PointsInRangeFragment.newInstance();
                    case ALL_POINTS:
                        return AllPointsFragment.newInstance();
                }
            }

            return null;
        }

        /**
         * The page count follows the enum, so adding a Tab constant adds a page here and a tab in
         * onCreate.
         */
        @Override
        public int getItemCount() {
            return Tab.values().length;
        }

        public String getFragmentName(int position) {
            Tab tab = Tab.getTabAtPosition(position);
            return tab != null ? tab.name : "";
        }

        public int getIconResource(int position) {
            Tab tab = Tab.getTabAtPosition(position);
            return tab != null ? tab.iconResource : -1;
        }

        public int getIconResourceForSelectedTab(int position) {
            Tab tab = Tab.getTabAtPosition(position);
            return tab != null ? tab.iconResourceSelected : -1;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_list);

        // On a recreated activity both values come back from the Bundle written by
        // onSaveInstanceState. On first start the organisation details tab is chosen and the
        // organisation comes from the intent extras.
        selectedTab = savedInstanceState != null ? (Tab) savedInstanceState.getSerializable(KEY_SELECTED_TAB) : Tab.ORGANISATION_DETAILS;
        organisation = savedInstanceState != null ?
                (Organisation)savedInstanceState.getSerializable(KEY_ORGANISATION) : (Organisation) this.getIntent().getExtras().getSerializable(KEY_ORGANISATION);

        currentlyVisibleFragment = null;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Falls back to the generic title when no organisation was supplied.
        getSupportActionBar().setTitle(organisation != null ? organisation.getName() :
                getResources().getString(R.string.pointListActivityTitle));

        labelBluetoothScanDisabledMessage = findViewById(R.id.labelBluetoothScanDisabledMessage);
        labelTabDescription = findViewById(R.id.labelTabDescription);

        viewPager = findViewById(R.id.pager);
        // Swipes reach the tab strip through this callback: it selects the matching tab, records
        // selectedTab for saving and rewrites the description label.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Timber.d("onPageSelected: %1$d", position);
                // Selecting the tab triggers onTabSelected, which calls setCurrentItem for the
                // page already shown. If the tab is already selected, onTabReselected receives the
                // call instead and does nothing.
                tabLayout.selectTab(tabLayout.getTabAt(position));
                selectedTab = Tab.getTabAtPosition(position);
                labelTabDescription.setText(selectedTab.getNameAndDescription());
            }
        });

        tabLayout = findViewById(R.id.tabLayout);
        // Tab taps reach the pager through this listener. The selected tab swaps to its filled
        // icon and the pager moves to its page, while the unselected tab gets its outlined icon
        // back.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A throwaway TabAdapter is built here only for its icon lookup; it is never
                // attached to the pager.
                tab.setIcon(new TabAdapter(PointListActivity.this).getIconResourceForSelectedTab(tab.getPosition()));
                PointListActivity.this.loadFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.setIcon(new TabAdapter(PointListActivity.this).getIconResource(tab.getPosition()));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        TabAdapter tabAdapter = new TabAdapter(this);
        // Adds one TabLayout tab per Tab constant in position order, so tab index i and pager page
        // i describe the same Tab. The restored tab starts with its filled icon.
        for(int i=0; i<tabAdapter.getItemCount(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setContentDescription(tabAdapter.getFragmentName(i));
            tab.setIcon(i == selectedTab.position ? tabAdapter.getIconResourceForSelectedTab(i) : tabAdapter.getIconResource(i));
            tabLayout.addTab(tab);
        }

        viewPager.setAdapter(tabAdapter);

        // Moves the pager to the restored tab once the adapter is set; on first start this is
        // position 0.
        loadFragment(selectedTab.position);

        // Set directly so the label is filled even before any page-change callback runs.
        labelTabDescription.setText(selectedTab.getNameAndDescription());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are Serializable, which matches how onCreate reads them back with
        // getSerializable.
        outState.putSerializable(KEY_ORGANISATION, organisation);
        outState.putSerializable(KEY_SELECTED_TAB, selectedTab);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requests this organisation's point list from the shared DataCache on every resume, so
        // each return to the screen starts a new query.
        DataCache.getInstance().queryPointListForOrganisation(organisation.getId());
    }


    @Override
    public Organisation getOrganisation() {
        return organisation;
    }

    @Override
    public void setCurrentlyVisibleFragment(PointListBaseFragment fragment) {
        // Overwrites any earlier registration, so only the most recent fragment gets cache
        // refreshes.
        currentlyVisibleFragment = fragment;
    }

    @Override
    public void bluetoothScanDisabled(String message) {
        super.bluetoothScanDisabled(message);
        labelBluetoothScanDisabledMessage.setText(message);
        // A null or empty message hides the banner, so passing an empty string clears an earlier
        // warning.
        labelBluetoothScanDisabledMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPointInRange(Point point) { }

    @Override
    public void onCacheUpdated() {
        Timber.d("onCacheUpdated: %1$s", currentlyVisibleFragment);
        // With no fragment registered, the update is only logged.
        if(currentlyVisibleFragment != null) {
            currentlyVisibleFragment.updatePointsListView();
        }
    }

    private void loadFragment(int position) {
        // A page change made here ends in onPageSelected, which syncs the tab strip and the
        // description.
        viewPager.setCurrentItem(position);
    }
}
