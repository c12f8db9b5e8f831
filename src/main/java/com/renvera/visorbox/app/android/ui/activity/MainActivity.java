/*
 * Lists organisations grouped by city in an expandable list that is filtered by a search field,
 * beside a navigation drawer and a build-controlled test menu item. OrganisationByCityAdapter
 * holds the search term and the map of groups the user expanded or collapsed; both are saved in
 * onSaveInstanceState and handed back to the adapter in onCreate. The adapter is bound to the list
 * only between onResume and onPause. Search edits, cache updates and the adapter's own callback
 * all go through updateOrganisationsListView, which refreshes the list, reapplies group states and
 * picks the empty-list text. Tapping an organisation opens PointListActivity, and scan-disabled
 * messages from the base class appear in a banner.
 */
package com.renvera.visorbox.app.android.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.renvera.visorbox.app.android.BuildConfig;
import com.renvera.visorbox.app.android.R;
import com.renvera.visorbox.app.android.ui.UiHelper;
import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.point.Organisation;
import com.renvera.visorbox.detector.android.ui.adapter.BaseExpandableListAdapterWithGroupView;
import com.renvera.visorbox.detector.android.ui.adapter.OrganisationByCityAdapter;
import com.renvera.visorbox.detector.android.util.VBDetector;

import java.util.HashMap;

import timber.log.Timber;

/**
 * The MainActivity displays a list of organisations by city.
 */
@SuppressLint("Registered")
public class MainActivity extends AbstractActivity implements BaseExpandableListAdapterWithGroupView.MustUpdateExpandedAndCollapsedGroupStateListener {
    /**
     * Bundle keys for the state onCreate hands back to the adapter after recreation.
     */
    private static final String KEY_MANUALLY_EXPANDED_OR_COLLAPSED_GROUPS = "manuallyExpandedOrCollapsedGroups";
    private static final String KEY_SEARCH_TERM = "searchTerm";

    /**
     * Used in updateOrganisationsListView to tell an empty cache apart from a filter that matched
     * nothing.
     */
    private DataCache dataCacheInstance;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;

    private TextView labelBluetoothScanDisabledMessage;

    private TextView labelEmptyOrganisationList;

    private EditText editSearch;
    private ExpandableListView listViewOrganisations;

    private OrganisationByCityAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        dataCacheInstance = DataCache.getInstance();

        // Set custom Toolbar as ActionBar.

        // Find Toolbar and set it as the ActionBar for the Activity.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getResources().getString(R.string.labelOrganisationListHeading));

        drawerLayout = findViewById(R.id.drawerLayout);

        // Links the drawer to the toolbar's navigation icon; the two strings describe the open and
        // close actions for accessibility.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.openNavigationDrawer,
                R.string.closeNavigationDrawer);

        // As the drawer listener, the toggle keeps the icon in step when the drawer is opened or
        // closed by a swipe.
        drawerLayout.setDrawerListener(drawerToggle);

        navigationView = findViewById(R.id.navigationView);

        navigationView.setItemIconTintList(null); // show the icons in their own colours, without tint

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer closes for any selected item, including ones not handled below.
                drawerLayout.closeDrawers();

                if (menuItem.getItemId() == R.id.menuItemInfo) {
                    Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                    startActivity(intent);

                    return true;
                }

                // Returning false leaves any item other than the info item unhandled.
                return false;
            }
        });

        labelBluetoothScanDisabledMessage = findViewById(R.id.labelBluetoothScanDisabledMessage);

        labelEmptyOrganisationList = findViewById(R.id.labelEmptyList);
        labelEmptyOrganisationList.setText(getResources().getString(R.string.messageNoOrganisationsAvailable));

        editSearch = findViewById(R.id.editSearch);
        editSearch.addTextChangedListener(new UiHelper.TextChangedListener<EditText>(editSearch) {
            // Tracks whether the field was empty, so the hint is only recomputed when the text
            // crosses between empty and non-empty. For example, typing "a" into an empty field
            // finds true != false, updates the hint and flips the flag to false; typing "b" next
            // changes nothing.
            private boolean wasEmpty = true;

            @Override
            public void onTextChanged(EditText target, Editable s) {
                if (wasEmpty != target.getText().toString().isEmpty()) {
                    updateEditTextHint();

                    wasEmpty = !wasEmpty;
                }

                if (adapter != null) {
                    // The whole current text becomes the filter on every change, so the list
                    // follows each keystroke.
                    adapter.setSearchTerm(editSearch.getText().toString());

                    updateOrganisationsListView();
                }
            }
        });
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action only hides the keyboard, since filtering already happened as
                // the text changed.
                if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_SEARCH, event)) {
                    UiHelper.hideKeyboard(MainActivity.this);

                    return true;
                }

                return false;
            }
        });

        listViewOrganisations = findViewById(R.id.expandableListView);
        listViewOrganisations.setOnChildClickListener(new ExpandableListView.OnChildClickListener() { // this is ONLY for listening to the child click!
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (adapter == null) {
                    return false;
                }

                // A null child opens nothing, but the click is still reported as handled.
                Organisation selectedOrganisation = adapter.getChild(groupPosition, childPosition);

                if (selectedOrganisation != null) {
                    Intent intent = new Intent(MainActivity.this, PointListActivity.class);

                    // The chosen organisation travels as an intent extra under the key
                    // PointListActivity defines.
                    intent.putExtra(PointListActivity.KEY_ORGANISATION, selectedOrganisation);

                    startActivity(intent);
                }

                return true;
            }
        });

        // The adapter is built last in onCreate, so the listeners above skip their work while it
        // is still null. It carries over the saved search term, which the search field's text
        // restored later in recreation matches, and the restored expanded or collapsed groups.
        // The field's current text and a fresh map are used when there is no saved state.
        adapter = new OrganisationByCityAdapter(
                this,
                savedInstanceState != null ? savedInstanceState.getString(KEY_SEARCH_TERM) : editSearch.getText().toString(),
                savedInstanceState != null ? (HashMap) savedInstanceState.getSerializable(KEY_MANUALLY_EXPANDED_OR_COLLAPSED_GROUPS) : new HashMap<>(),
                this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These two values are what onCreate passes back into the new adapter after recreation.
        outState.putSerializable(KEY_MANUALLY_EXPANDED_OR_COLLAPSED_GROUPS, adapter.getManuallyExpandedOrCollapsedGroups());
        outState.putString(KEY_SEARCH_TERM, adapter.getSearchTerm());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The null check allows a menu file that does not declare this item.
        MenuItem menuItemAddSimulatedVisorBoxForTestingPurposes = menu.findItem(R.id.menuItemAddSimulatedVisorBoxForTestingPurposes);
        if (menuItemAddSimulatedVisorBoxForTestingPurposes != null) {
            // The build setting decides, whatever the menu file declares.
            menuItemAddSimulatedVisorBoxForTestingPurposes.setVisible(BuildConfig.SHOW_ADD_SIMULATED_VISOR_BOX_MENU_ITEM);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menuItemAddSimulatedVisorBoxForTestingPurposes) {
            VBDetector vbDetectorInstance = VBDetector.getInstance();

            // A simulated point can only be added while the detector is scanning; otherwise the
            // user is asked to enable the scan first.
            if (vbDetectorInstance.isScanning()) {
                boolean success = vbDetectorInstance.addSimulatedPointFromResourcesFile(com.renvera.visorbox.detector.android.R.raw.visorbox_example_data_json);
                if (!success) {
                    Toast.makeText(this, "Error: Could not add the simulated VisorBox", Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, "Please enable the VisorBox scan first.", Toast.LENGTH_LONG).show();
            }

            // Both branches consume the click, success or not.
            return true; // the menu item click has been handled
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Adapter, group click listener and empty view are detached here and reattached in
        // onResume, so the list is bound only while the activity is in the foreground.
        listViewOrganisations.setAdapter((ExpandableListAdapter) null);
        listViewOrganisations.setOnGroupClickListener(null);
        listViewOrganisations.setEmptyView(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on resume, since the text may have been restored while the watcher's flag
        // still assumes an empty field.
        updateEditTextHint();

        listViewOrganisations.setAdapter(adapter);
        listViewOrganisations.setOnGroupClickListener(adapter);
        listViewOrganisations.setEmptyView(labelEmptyOrganisationList);

        // Refreshes the freshly bound list so it reflects the current cache and search term.
        updateOrganisationsListView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after state restoration, so the toggle icon matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first; only a closed drawer lets back leave the
        // activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void mustUpdateExpandedAndCollapsedGroupStates() {
        updateOrganisationsListView();
    }

    @Override
    public void onCacheUpdated() {
        super.onCacheUpdated();

        // Every added or removed point in the cache rebuilds the list.
        updateOrganisationsListView();
    }

    @Override
    public void bluetoothScanDisabled(String message) {
        // The base class stores the message, so it is saved and shown again on resume; null or
        // empty, as sent after a successful scan restart, hides the banner.
        super.bluetoothScanDisabled(message);

        Timber.d("bluetoothScanDisabled: %1$s", message);

        labelBluetoothScanDisabledMessage.setText(message);
        labelBluetoothScanDisabledMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    private void updateOrganisationsListView() {
        // Returns early if called before onCreate has built the adapter or found the list, such as
        // from the text watcher while the activity is still being created.
        if (adapter == null || listViewOrganisations == null) {
            return;
        }

        // The list is notified before group states are reapplied, so expansion works on the
        // current data.
        adapter.notifyDataSetChanged();

        Timber.d("updateOrganisationsListView");

        adapter.expandAndCollapseGroups(listViewOrganisations, false);

        // The empty view only appears when the adapter has no rows. An empty cache gets the "no
        // organisations" text; otherwise the cache has organisations that the search filter
        // excluded, so the filter message is shown.
        labelEmptyOrganisationList.setText(dataCacheInstance.getOrganisationList().isEmpty() ? getResources().getString(R.string.messageNoOrganisationsAvailable) : getResources().getString(R.string.messageNoOrganisationsForFilter));
    }

    private void updateEditTextHint() {
        // The hint shows only while the field is empty; a null hint removes it once text is
        // entered.
        editSearch.setHint(editSearch.getText().toString().isEmpty() ? getResources().getString(R.string.editSearchHint) : null);
    }
}
