/*
 * Groups the organisations from DataCache by city for an expandable list, keeping only those whose
 * name matches the search term. notifyDataSetChanged rebuilds an insertion-ordered map from group
 * key to organisations, and every group method reads positions from that map's key order. An
 * organisation with a point in range appears twice: in a leading in-range group, which has a
 * localized heading, no count and cannot be collapsed, and under its city or the group for
 * organisations without a city. Group ids are key hashes, so the base class's remembered expanded
 * state follows a group's key rather than its position.
 */
package com.renvera.visorbox.detector.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvera.visorbox.detector.android.R;
import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.point.Organisation;
import com.renvera.visorbox.detector.android.util.LibraryInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class OrganisationByCityAdapter extends BaseExpandableListAdapterWithGroupView {
    /**
     * Key of the in-range group; getSectionText swaps it for a localized heading, so the key
     * itself is not shown.
     */
    private static final String SPECIAL_GROUP_ORGANISATION_IN_RANGE = "SPECIAL_GROUP_ORGANISATION_IN_RANGE";
    /**
     * Its iteration order is the display order of the groups, as notifyDataSetChanged inserts
     * them.
     */
    private LinkedHashMap<String, ArrayList<Organisation>> organisationsByCity;

    public OrganisationByCityAdapter(Context context, String searchTerm, HashMap<Integer, Boolean> manuallyExpandedOrCollapsedGroups, MustUpdateExpandedAndCollapsedGroupStateListener mustUpdateExpandedAndCollapsedGroupStateListener) {
        super(context, searchTerm, manuallyExpandedOrCollapsedGroups, mustUpdateExpandedAndCollapsedGroupStateListener);
        organisationsByCity = new LinkedHashMap<>();
    }

    @Override
    public int getPluralResource() {
        return R.plurals.organisation;
    }

    @Override
    public void notifyDataSetChanged() {
        // build data structure for display
        HashMap<String, ArrayList<Organisation>> organisationsPerCity = new HashMap<>();
        ArrayList<Organisation> organisationsInRange = new ArrayList<>();
        ArrayList<Organisation> organisationsWithoutCity = new ArrayList<>();

        for (Organisation organisation : DataCache.getInstance().getOrganisationList()) {
            // Every whitespace-separated word of the term must occur in the name, ignoring case;
            // the term "box north" keeps "North Boxing Club". A null or empty name is dropped even
            // with no term.
            if (!BaseExpandableListAdapterWithGroupView.textMatchesSearchTerm(organisation.getName(), getSearchTerm())) {
                continue;
            }

            // add the organisation to the correct city
            String city = organisation.getCity();
            if (city == null) {
                organisationsWithoutCity.add(organisation);
            } else {
                // Gets or creates the city's list; put stores a new list and re-stores an existing
                // one unchanged.
                ArrayList<Organisation> organisations = organisationsPerCity.get(city);
                if (organisations == null) {
                    organisations = new ArrayList<>();
                }
                organisations.add(organisation);
                organisationsPerCity.put(city, organisations);
            }

            // add organisation to list of organisations with points in range
            if (organisation.isPointInRange()) {
                // The organisation also stays in its city or no-city list, so it shows in two
                // groups.
                organisationsInRange.add(organisation);
            }
        }

        // put all categories together in final data structure
        organisationsByCity.clear();
        // first organisations with points in range (if present)
        if (!organisationsInRange.isEmpty()) {
            // Inserted first so it takes position 0 above every city.
            organisationsByCity.put(SPECIAL_GROUP_ORGANISATION_IN_RANGE, organisationsInRange);
        }
        // next cities, sorted ascending by city name
        List<String> cities = new ArrayList<>(organisationsPerCity.keySet());
        // String order compares UTF-16 values and is case-sensitive: "Zurich" sorts before
        // "aachen".
        Collections.sort(cities);
        for (String city : cities) {
            organisationsByCity.put(city, organisationsPerCity.get(city));
        }
        // finally organisations without city
        if (!organisationsWithoutCity.isEmpty()) {
            // This group is keyed by a localized string. A city with the same name keeps its
            // sorted position, and the organisations without a city join its list.
            String other = LibraryInstance.getStringResource(R.string.specialCityOther);
            if (organisationsByCity.containsKey(other)) {
                organisationsByCity.get(other).addAll(organisationsWithoutCity);
            } else {
                organisationsByCity.put(other, organisationsWithoutCity);
            }
        }
        // Observers are told only after the map is rebuilt, so the list reads the new groups and
        // counts.
        super.notifyDataSetChanged();
    }

    @Override
    public String getSectionText(int groupPosition) {
        return isSpecialGroupOrganisationInRange(groupPosition) ? LibraryInstance.getStringResource(R.string.specialCityInRange) : this.getGroup(groupPosition);
    }

    @Override
    public boolean includeSectionNumbers(int groupPosition) {
        return isSpecialGroupOrganisationInRange(groupPosition) ? false : super.includeSectionNumbers(groupPosition);
    }

    @Override
    public boolean getGroupIsCollapsable(int groupPosition) {
        // With no remembered state the base class expands this group, and its onGroupClick
        // consumes a click that would collapse it.
        return isSpecialGroupOrganisationInRange(groupPosition) ? false : super.getGroupIsCollapsable(groupPosition);
    }

    private boolean isSpecialGroupOrganisationInRange(int groupPosition) {
        return SPECIAL_GROUP_ORGANISATION_IN_RANGE.equals(this.getGroup(groupPosition));
    }

    @Override
    public String getGroup(int groupPosition) {
        // Copies the keys on every call, so each group lookup walks the whole map, and a position
        // outside the key count throws IndexOutOfBoundsException.
        ArrayList<String> arrayList = new ArrayList<>(organisationsByCity.keySet());
        return arrayList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return organisationsByCity.keySet().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        String category = this.getGroup(groupPosition);
        // The base class stores expanded state under this id, so a city keeps its state when
        // groups before it come or go.
        return category != null ? category.hashCode() : Long.MIN_VALUE;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final Organisation organisation = getChild(groupPosition, childPosition);
        final EntryHolder entryHolder;
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.listitem_object_in_range, parent, false);
            entryHolder = new EntryHolder();
            entryHolder.imageInRange = convertView.findViewById(R.id.imageInRange);
            entryHolder.labelOrganisation = convertView.findViewById(R.id.labelObjectName);
            entryHolder.buttonDetectVisorBox = convertView.findViewById(R.id.buttonDetectVisorBox);
            convertView.setTag(entryHolder);
        } else {
            entryHolder = (EntryHolder) convertView.getTag();
        }

        entryHolder.imageInRange.setImageDrawable(getInRangeIcon(organisation.isPointInRange()));
        // Inside the in-range group its heading already says so, so the in-range label is added
        // only in the other groups.
        entryHolder.labelOrganisation.setContentDescription(
                organisation.isPointInRange() && !isSpecialGroupOrganisationInRange(groupPosition) ?
                        String.format("%1$s\n%2$s", organisation.toString(), LibraryInstance.getStringResource(R.string.labelInRange)) :
                        organisation.toString()
        );
        entryHolder.labelOrganisation.setText(organisation.toString());
        // Organisations get no detect button, and GONE also frees its space in the row.
        entryHolder.buttonDetectVisorBox.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public Organisation getChild(int groupPosition, int childPosition) {
        return organisationsByCity.get(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return organisationsByCity.get(getGroup(groupPosition)).size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Organisation organisation = getChild(groupPosition, childPosition);
        // The organisation's hashCode is the child id that hasStableIds declares stable.
        return organisation != null ? organisation.hashCode() : Long.MIN_VALUE;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds and reuses views for a list item
     */
    private class EntryHolder {
        ImageView imageInRange;
        TextView labelOrganisation;
        ImageButton buttonDetectVisorBox;
    }
}
