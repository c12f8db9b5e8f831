/*
 * Shows the controller's organisation as a set of text views: name, description, postal address or
 * city, email, phone and website. Every value except the name goes through configureTextView,
 * which prefixes an optional label and shows the view, or clears and hides the view when the value
 * is null. There is no point list here, so updatePointsListView does nothing.
 */
package com.renvera.visorbox.app.android.ui.fragment.pointlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvera.visorbox.app.android.R;
import com.renvera.visorbox.app.android.util.ApplicationInstance;
import com.renvera.visorbox.detector.android.point.Organisation;

public class OrganisationDetailsFragment extends PointListBaseFragment {

    public static OrganisationDetailsFragment newInstance() {
        return new OrganisationDetailsFragment();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_organisation_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Organisation organisation = pointListActivityController.getOrganisation();

        TextView labelOrganisationName = view.findViewById(R.id.labelOrganisationName);
        // The name is set directly, without the null check the other fields get.
        labelOrganisationName.setText(organisation.getName());

        TextView labelOrganisationDescription = view.findViewById(R.id.labelOrganisationDescription);
        // The description is passed without a label, so it appears as bare text.
        configureTextView(labelOrganisationDescription, null, organisation.getDescription());

        TextView labelOrganisationPostAdress = view.findViewById(R.id.labelOrganisationPostAdress);

        // The street address takes precedence; without it the same view shows the city under the
        // city label, and if the city is null too the view is hidden.
        if (organisation.getStreetAddress() != null) {
            configureTextView(labelOrganisationPostAdress,
                ApplicationInstance.getStringResource(
                    R.string.labelOrganisationPostAddress), organisation.getStreetAddress());
        } else {
            configureTextView(labelOrganisationPostAdress,
                ApplicationInstance.getStringResource(
                    R.string.labelOrganisationCity), organisation.getCity());
        }

        TextView labelOrganisationEmailAddress = view.findViewById(R.id.labelOrganisationEmailAddress);
        configureTextView(labelOrganisationEmailAddress,
            ApplicationInstance.getStringResource(
                R.string.labelOrganisationEmailAddress), organisation.getEmailAddress());

        TextView labelOrganisationPhoneNumber = view.findViewById(R.id.labelOrganisationPhoneNumber);
        configureTextView(labelOrganisationPhoneNumber,
            ApplicationInstance.getStringResource(
                R.string.labelOrganisationPhoneNumber), organisation.getPhoneNumber());

        TextView labelOrganisationWebsite = view.findViewById(R.id.labelOrganisationWebsite);
        configureTextView(labelOrganisationWebsite,
            ApplicationInstance.getStringResource(
                R.string.labelOrganisationWebsite), organisation.getWebsite());
    }

    /**
     * Label "Phone" with content "123" shows "Phone: 123", a null label shows the content alone,
     * and null content empties the text and sets GONE so the view takes no room in the layout.
     */
    private void configureTextView(TextView textView, String label, String content) {
        if (content != null) {

            if (label != null) {
                content = String.format("%1$s: %2$s", label, content);
            }
            textView.setText(content);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setText("");
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void updatePointsListView() { }
}
