/*
 * Builds a screen with a toolbar that has an up arrow, a version line, a developer line and four
 * tappable links. The contact and URL values come from build constants. Each link is drawn from
 * one HTML template by setLink, and the up arrow acts as Back.
 */
package com.renvera.visorbox.app.android.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renvera.visorbox.app.android.BuildConfig;
import com.renvera.visorbox.app.android.R;

/**
 * Shows the app version, the developer and the contact, disclosure and privacy-policy links.
 */
public class InfoActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar must run first, or there is no action bar to configure here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.infoActivityTitle));

        TextView labelApplicationVersion = findViewById(R.id.labelApplicationVersion);
        // Joins the label and the version as "label: version".
        labelApplicationVersion.setText(String.format("%1$s: %2$s", getResources().getString(R.string.labelApplicationVersion), settingsManagerInstance.getApplicationVersion()));

        TextView labelDeveloper1 = findViewById(R.id.labelDeveloper1);
        labelDeveloper1.setText(getResources().getString(R.string.labelDeveloper1));

        // The mailto scheme makes a tap open a mail app, while the label shows only the bare
        // address.
        setLink(R.id.labelEmailAddress, "mailto:" + BuildConfig.CONTACT_EMAIL, BuildConfig.CONTACT_EMAIL);
        setLink(R.id.labelWebsite, BuildConfig.CONTACT_WEBSITE, BuildConfig.CONTACT_WEBSITE);
        setLink(R.id.labelDisclosure, BuildConfig.DISCLOSURE_URL, getResources().getString(R.string.labelDisclosure));
        setLink(R.id.labelPrivacyPolicy, BuildConfig.PRIVACY_POLICY_URL, getResources().getString(R.string.labelPrivacyPolicy));
    }

    /**
     * A clickable HTML link, built from htmlLinkTemplate as WebsiteLayout does.
     */
    private void setLink(int labelId, String url, String label) {
        TextView textView = findViewById(labelId);
        // Without this movement method the text would show the link, but taps would not follow it.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The template receives the URL as its first argument and the label as its second, and the
        // HTML result becomes the text.
        textView.setText(Html.fromHtml(String.format(getResources().getString(R.string.htmlLinkTemplate), url, label), Html.FROM_HTML_MODE_COMPACT));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts the same as the Back key, and returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }
}
