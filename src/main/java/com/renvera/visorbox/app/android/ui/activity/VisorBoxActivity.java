/*
 * Shows the details of one Point taken from the intent or from saved state, and lets the user
 * start a detection request on its VisorBox when the point is in range. While resumed, it listens
 * for local broadcasts of finished VisorBox requests and shows a toast when a sound or
 * announcement command for this point's box failed. An options submenu lists the point's
 * languages; picking another one stores it on the point and redraws the screen through updateUI,
 * which also runs on every resume. Tapping a box object opens BoxObjectActivity in the selected
 * language.
 */
package com.renvera.visorbox.app.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvera.visorbox.app.android.util.ApplicationInstance;
import com.renvera.visorbox.detector.android.R;
import com.renvera.visorbox.detector.android.point.BoxObject;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxCommand;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxRequest;
import com.renvera.visorbox.detector.android.visorbox.bt.worker.VisorBoxWorkManager;
import com.renvera.visorbox.detector.android.visorbox.bt.worker.VisorBoxWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VisorBoxActivity extends AbstractActivity {
    /**
     * Intent and saved-state key for the Serializable Point; on first start onCreate expects it in
     * the intent extras.
     */
    public static final String KEY_POINT = "point";

    /**
     * Null when no Point arrived; the handlers check for null before calling into it.
     */
    private Point point;

    private Button buttonDetectVisorBox;

    private TextView labelDeviceName;
    private TextView labelDeviceAddress;
    private TextView labelDescription;
    private TextView labelFloor;
    private TextView labelURL;
    private TextView labelNavigationHeading;
    private TextView labelNavigationContent;
    private TextView labelBoxObjectListHeading;
    private ListView listViewBoxObject;


    /**
     * Registered in onResume and removed in onPause, so it reacts only while the screen is in the
     * foreground.
     */
    private BroadcastReceiver localIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the point is not in range the address stays null. Because equals(null) is false
            // for any address, every broadcast is then ignored.
            String correspondingVisorBoxAddress = point != null && point.isInRange() ?  point.getCorrespondingVisorBox().getMacAddress() : null;

            if(intent.getAction().equals(VisorBoxWorker.VISOR_BOX_REQUEST_FINISHED)) {
                VisorBoxRequest visorBoxRequest = VisorBoxRequest.fromString(intent.getStringExtra(VisorBoxRequest.JSON_SERIALIZED));
                // Only requests addressed to this point's box count, and a null request is
                // skipped.
                if(visorBoxRequest != null && visorBoxRequest.getAddress().equals(correspondingVisorBoxAddress)) {
                    boolean atLeastOneRequestFinished = false;
                    boolean atLeastOneRequestFailed = false;
                    // only the sound and announcement commands are relevant for the detection result
                    for(VisorBoxCommand visorBoxCommand : visorBoxRequest.getCommandList()) {
                        if(visorBoxCommand.getId() == VisorBoxCommand.ID_PLAY_TOK_AND_SPEAK_ANNOUNCEMENT ||
                                visorBoxCommand.getId() == VisorBoxCommand.ID_SPEAK_ANNOUNCEMENT ||
                                visorBoxCommand.getId() == VisorBoxCommand.ID_PLAY_TOK) {
                            atLeastOneRequestFinished = true;
                            // Stops at the first relevant command without RC_SUCCESS. One failure is
                            // enough to show the message.
                            if(visorBoxCommand.getReturnCode() != VisorBoxCommand.RC_SUCCESS) {
                                atLeastOneRequestFailed = true;
                                break;
                            }
                        }
                    }

                    // Failed is set only after finished, so this means a relevant command had a
                    // non-success code. For example, PLAY_TOK succeeding and then
                    // SPEAK_ANNOUNCEMENT failing shows the toast, while a request with no relevant
                    // commands never does.
                    if(atLeastOneRequestFinished && atLeastOneRequestFailed) {
                        Toast.makeText(context, context.getResources().getString(R.string.messageVisorBoxDetectionFailed), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.renvera.visorbox.app.android.R.layout.activity_point_details);

        if(savedInstanceState != null) {
            point = (Point)savedInstanceState.getSerializable(KEY_POINT);
        } else {
            point = (Point)this.getIntent().getExtras().getSerializable(KEY_POINT);
        }

        Toolbar toolbar = findViewById(com.renvera.visorbox.app.android.R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(com.renvera.visorbox.app.android.R.string.visorBoxActivityTitle));

        buttonDetectVisorBox = findViewById(com.renvera.visorbox.app.android.R.id.buttonDetectVisorBox);
        // The button is visible only when updateUI finds the point in range. The click only
        // enqueues the request; localIntentReceiver handles the finished-request broadcasts.
        buttonDetectVisorBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(point != null) {
                    VisorBoxWorkManager.enqueuePlaySoundsRequest(point);
                }
            }
        });

        labelDeviceName = findViewById(com.renvera.visorbox.app.android.R.id.labelDeviceName);
        labelDeviceAddress = findViewById(com.renvera.visorbox.app.android.R.id.labelDeviceAddress);
        labelDescription = findViewById(com.renvera.visorbox.app.android.R.id.labelDescription);
        labelFloor = findViewById(com.renvera.visorbox.app.android.R.id.labelFloor);
        labelURL = findViewById(com.renvera.visorbox.app.android.R.id.labelURL);
        labelNavigationHeading = findViewById(com.renvera.visorbox.app.android.R.id.labelNavigationHeading);
        labelNavigationContent = findViewById(com.renvera.visorbox.app.android.R.id.labelNavigationContent);
        labelBoxObjectListHeading = findViewById(com.renvera.visorbox.app.android.R.id.labelBoxObjectListHeading);
        listViewBoxObject = findViewById(com.renvera.visorbox.app.android.R.id.listViewBoxObject);
        // Passes the point's current language along with the tapped object, so the next screen
        // uses the language picked in this activity's menu.
        listViewBoxObject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
                BoxObject boxObject = (BoxObject) parent.getItemAtPosition(position);
                if(point != null && boxObject != null) {
                    Intent i = new Intent(VisorBoxActivity.this, BoxObjectActivity.class);

                    i.putExtra(BoxObjectActivity.KEY_LANGUAGE, point.getSelectedLanguage());
                    i.putExtra(BoxObjectActivity.KEY_BOX_OBJECT, boxObject);

                    startActivity(i);
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    /**
     * Language items get the ids M+1, M+2 and so on, in the order of getLanguageList(), where M is
     * the id of menuItemLanguageSelection. With the languages German and English they become M+1
     * and M+2. onPrepareOptionsMenu and onOptionsItemSelected rely on this numbering.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.renvera.visorbox.app.android.R.menu.menu_activity_visor_box, menu);

        MenuItem menuItemLanguageSelection = menu.findItem(com.renvera.visorbox.app.android.R.id.menuItemLanguageSelection);
        SubMenu languageSelectionSubMenu = menuItemLanguageSelection.getSubMenu();

        if(languageSelectionSubMenu != null && point != null) {
            int id = 1;
            for (Locale locale : point.getLanguageList()) {
                languageSelectionSubMenu.add(1, menuItemLanguageSelection.getItemId() + id, Menu.NONE, locale.getDisplayLanguage());
                ++id;
            }
            // Makes group 1 exclusive-checkable, so at most one language shows as checked at a
            // time.
            languageSelectionSubMenu.setGroupCheckable(1, true, true);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemLanguageSelection = menu.findItem(com.renvera.visorbox.app.android.R.id.menuItemLanguageSelection);
        SubMenu languageSelectionSubMenu = menuItemLanguageSelection.getSubMenu();

        if(languageSelectionSubMenu != null && point != null) {
            ArrayList<Locale> languages = point.getLanguageList();

            // The selected language's index i maps back to item id M+i+1. If the language is not
            // in the list, indexOf gives -1, the lookup asks for M itself, which no language item
            // uses, and nothing is checked.
            int languageIndex = languages.indexOf(point.getSelectedLanguage());
            MenuItem menuItem = languageSelectionSubMenu.findItem(menuItemLanguageSelection.getItemId() + languageIndex + 1);
            if(menuItem != null) {
                menuItem.setChecked(true);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(point == null) {
            return super.onOptionsItemSelected(item);
        }

        ArrayList<Locale> languages = point.getLanguageList();

        // Reverses the id scheme from onCreateOptionsMenu: ids M+1 through M+size map to list
        // index id-M-1, so with two languages M+2 selects index 1. Other ids fall through to the
        // superclass.
        if(item.getItemId() > com.renvera.visorbox.app.android.R.id.menuItemLanguageSelection && item.getItemId() <= com.renvera.visorbox.app.android.R.id.menuItemLanguageSelection + languages.size()) {
            Locale language = languages.get(item.getItemId() - com.renvera.visorbox.app.android.R.id.menuItemLanguageSelection - 1);
            // Choosing the language that is already selected consumes the event without redrawing.
            if(language != null && !language.equals(point.getSelectedLanguage())) {
                point.setSelectedLanguage(language);
                updateUI();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Guarded like the registration in onResume, so the receiver is unregistered only when it
        // was registered.
        if(point != null) {
            LocalBroadcastManager.getInstance(VisorBoxActivity.this).unregisterReceiver(localIntentReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, which is also the first draw after onCreate.
        updateUI();

        if(point != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(VisorBoxWorker.VISOR_BOX_REQUEST_FINISHED);
            LocalBroadcastManager.getInstance(VisorBoxActivity.this).registerReceiver(localIntentReceiver, intentFilter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The point, including any language picked from the menu, survives recreation through this
        // Bundle entry.
        outState.putSerializable(KEY_POINT, point);
    }

    private void updateUI() {
        // Hides every optional view first, so repeated calls, such as after a language change,
        // show only the sections for which the point currently has data.
        buttonDetectVisorBox.setVisibility(View.GONE);

        labelDeviceAddress.setVisibility(View.GONE);
        labelDescription.setVisibility(View.GONE);
        labelFloor.setVisibility(View.GONE);
        labelURL.setMovementMethod(null);
        labelURL.setVisibility(View.GONE);
        labelNavigationHeading.setVisibility(View.GONE);
        labelNavigationContent.setVisibility(View.GONE);
        labelBoxObjectListHeading.setVisibility(View.GONE);
        listViewBoxObject.setVisibility(View.GONE);

        if(point == null) {
            // Without a point only the error text remains; all other views stay hidden.
            labelDeviceName.setText(getResources().getString(com.renvera.visorbox.app.android.R.string.messageVisorBoxLoadError));
        } else {
            buttonDetectVisorBox.setVisibility(point.isInRange() ? View.VISIBLE : View.GONE);

            labelDeviceName.setText(point.getName());

            if(!TextUtils.isEmpty(point.getDescription())) {
                labelDescription.setText(point.getDescription());
                labelDescription.setVisibility(View.VISIBLE);
            }

            // Outdoor points show a fixed text. Indoor ones show "label: floor", built from the
            // floor label resource and the point's floor.
            if(!point.isIndoors()) {
                labelFloor.setText(getResources().getString(com.renvera.visorbox.app.android.R.string.labelPointIsOutside));
            } else {
                labelFloor.setText(String.format("%1$s: %2$s",
                        getResources().getString(com.renvera.visorbox.app.android.R.string.labelFloor),
                        point.getFloor().toString()));
            }
            labelFloor.setVisibility(View.VISIBLE);

            if(!TextUtils.isEmpty(point.getURL())) {
                labelURL.setText(String.format("%1$s: %2$s",
                        getResources().getString(com.renvera.visorbox.app.android.R.string.labelWebsite),
                        point.getURL()));
                labelURL.setVisibility(View.VISIBLE);
            }

            if(!TextUtils.isEmpty(point.getNavigation())) {
                labelNavigationContent.setText(point.getNavigation());
                labelNavigationHeading.setVisibility(View.VISIBLE);
                labelNavigationContent.setVisibility(View.VISIBLE);
            }

            ArrayList<BoxObject> boxObjectList = point.getBoxObjectList();
            if(!boxObjectList.isEmpty()) {
                // The heading text is picked from a plurals resource by the number of box objects.
                labelBoxObjectListHeading.setText(ApplicationInstance.getPluralResource(com.renvera.visorbox.app.android.R.plurals.boxObject, boxObjectList.size()));
                labelBoxObjectListHeading.setVisibility(View.VISIBLE);

                // A new adapter is built on each call with the currently selected language, so
                // object names switch when the language changes.
                listViewBoxObject.setAdapter(new BoxObjectAdapter(this, point.getBoxObjectList(), point.getSelectedLanguage()));
                listViewBoxObject.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Serves rows from its own list instead of ArrayAdapter's internal storage, which the super
     * constructor leaves empty. getCount and getItem are overridden for that reason; without them
     * the list would show no rows.
     */
    private class BoxObjectAdapter extends ArrayAdapter<BoxObject> {

        /**
         * Keeps the row's text view in the row's tag, so recycled rows skip findViewById.
         */
        private class EntryHolder {
            public TextView labelName;
        }

        private Context context;
        private List<BoxObject> boxObjectList;
        private Locale selectedLanguage;

        public BoxObjectAdapter(Context context, ArrayList<BoxObject> boxObjectList, Locale selectedLanguage) {
            super(context, android.R.layout.simple_list_item_1);
            this.context = context;
            this.boxObjectList = boxObjectList;
            this.selectedLanguage = selectedLanguage;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EntryHolder entryHolder;

            // A new row is inflated only when ListView has none to recycle; recycled rows bring
            // their holder back through getTag.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_1, parent, false);
                entryHolder = new EntryHolder();
                entryHolder.labelName = convertView.findViewById(android.R.id.text1);
                convertView.setTag(entryHolder);
            } else {
                entryHolder = (EntryHolder)convertView.getTag();
            }

            BoxObject boxObject = this.getItem(position);
            // The row text is the object's name in the language fixed when the adapter was
            // created.
            entryHolder.labelName.setText(boxObject.getNameFor(selectedLanguage));

            return convertView;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows instead of failing.
            return this.boxObjectList == null ? 0 : this.boxObjectList.size();
        }

        @Override
        public BoxObject getItem(int position) {
            return this.boxObjectList == null ? null : this.boxObjectList.get(position);
        }
    }
}
