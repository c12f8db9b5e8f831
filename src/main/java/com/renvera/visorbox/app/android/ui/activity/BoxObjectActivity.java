/*
 * Shows one box object's name, description and typed links in one language. The language and the
 * object come from the launch intent's extras on a first start, and from the saved state after
 * recreation, and onSaveInstanceState writes both back under the same keys. The views are looked
 * up once in onCreate. updateUI refills them on every onResume, after the base class has run its
 * resume handling.
 */
package com.renvera.visorbox.app.android.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renvera.visorbox.app.android.R;
import com.renvera.visorbox.app.android.ui.link.AudioPlayerLayout;
import com.renvera.visorbox.app.android.ui.link.VideoPlayerLayout;
import com.renvera.visorbox.app.android.ui.link.WebsiteLayout;
import com.renvera.visorbox.detector.android.point.BoxObject;
import com.renvera.visorbox.detector.android.point.multi_lang.objects.Link;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("Registered")
public class BoxObjectActivity extends AbstractActivity {
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_BOX_OBJECT = "boxObject";

    private Locale language;
    private BoxObject boxObject;

    private TextView labelName;
    private TextView labelDescription;

    private LinearLayout layoutUrls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_box_object);

        // Saved state wins over the intent, so a recreated screen keeps the object it was showing.
        // On a first start the launch intent must carry an extras bundle holding a Locale and a
        // BoxObject under these keys.
        if (savedInstanceState != null) {
            language = (Locale) savedInstanceState.getSerializable(KEY_LANGUAGE);

            boxObject = (BoxObject) savedInstanceState.getSerializable(KEY_BOX_OBJECT);
        }
        else {
            language = (Locale) getIntent().getExtras().getSerializable(KEY_LANGUAGE);

            boxObject = (BoxObject) getIntent().getExtras().getSerializable(KEY_BOX_OBJECT);
        }

        // Set custom Toolbar as ActionBar.

        // Find Toolbar and set it as the ActionBar for the Activity.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Display home button.
        // This is done after setting the Toolbar as the ActionBar for the Activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(getResources().getString(R.string.boxObjectActivityTitle));

        labelName = findViewById(R.id.labelName);
        labelDescription = findViewById(R.id.labelDescription);

        layoutUrls = findViewById(R.id.layoutUrls);
    }

    /**
     * Up behaves like back, returning to whichever screen opened this one; true reports the press
     * as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Handles navigation-up button press.

        onBackPressed();

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_LANGUAGE, language);

        outState.putSerializable(KEY_BOX_OBJECT, boxObject);
    }

    /**
     * Everything is first reset to hidden and empty, so calling this on every resume never adds
     * the link views twice.
     */
    private void updateUI() {
        labelDescription.setVisibility(View.GONE);

        layoutUrls.removeAllViews();
        layoutUrls.setVisibility(View.GONE);

        // With either value missing, only the error text in the name label is shown; the
        // description and links stay hidden from the reset above.
        if (language == null || boxObject == null) {
            labelName.setText(getResources().getString(R.string.messageBoxObjectLoadError));
            return;
        }

        labelName.setText(boxObject.getNameFor(language));

        {
            String description = boxObject.getDescriptionFor(language);

            // A null or empty description leaves its label hidden.
            if (!TextUtils.isEmpty(description)) {
                labelDescription.setText(description);

                labelDescription.setVisibility(View.VISIBLE);
            }
        }

        {
            ArrayList<Link> linkList = boxObject.getLinkListFor(language);

            // The container becomes visible whenever the list has entries, even if every entry is
            // skipped below.
            if (!linkList.isEmpty()) {
                for (Link link : linkList) {
                    // Typeless links are skipped before the switch, because switching on a null
                    // enum throws a NullPointerException.
                    if (link.getType() == null) {
                        continue;
                    }
                    // Each link type gets its own view, built from the link's label and URL; any
                    // other type adds nothing.
                    switch (link.getType()) {
                        case AUDIO:
                            layoutUrls.addView(new AudioPlayerLayout(this, link.getLabel(), link.getUrl()));
                            break;

                        case VIDEO:
                            layoutUrls.addView(new VideoPlayerLayout(this, link.getLabel(), link.getUrl()));
                            break;

                        case WEBSITE:
                            layoutUrls.addView(new WebsiteLayout(this, link.getLabel(), link.getUrl()));
                            break;
                    }
                }

                layoutUrls.setVisibility(View.VISIBLE);
            }
        }
    }
}
