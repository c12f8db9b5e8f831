/*
 * Groups the organisation's points into floor sections for an expandable list, with outdoor points
 * gathered in one section keyed by null. notifyDataSetChanged rebuilds a sorted floor-to-points
 * map from the current search term. Every group and child accessor reads that map by position, so
 * the rebuild must run before the list can show fresh data. Group positions follow the map's key
 * order.
 */
package com.renvera.visorbox.detector.android.ui.adapter.points;

import android.content.Context;

import com.renvera.visorbox.detector.android.R;
import com.renvera.visorbox.detector.android.point.Floor;
import com.renvera.visorbox.detector.android.point.Organisation;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.ui.adapter.BaseExpandableListAdapterForPoints;
import com.renvera.visorbox.detector.android.ui.adapter.BaseExpandableListAdapterWithGroupView;
import com.renvera.visorbox.detector.android.util.LibraryInstance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PointsBySectionAdapter extends BaseExpandableListAdapterForPoints {

    /**
     * Sorted by floor, and the null key holds every point that is not indoors. A floor becomes a
     * key only when at least one of its points matches the search, so no group is ever empty.
     */
    private Map<Floor, ArrayList<Point>> pointsBySection;


    public PointsBySectionAdapter(Context context,
                                  Organisation organisation,
                                  String searchTermNotLowercase,
                                  HashMap<Integer, Boolean> expandedAndCollapsedGroupStates,
                                  BaseExpandableListAdapterWithGroupView.MustUpdateExpandedAndCollapsedGroupStateListener listener) {

        super(context, organisation, searchTermNotLowercase, expandedAndCollapsedGroupStates, listener);

        // nullsFirst puts the null outdoor section at group 0, ahead of all floors, and lets
        // get(null) work on this TreeMap. naturalOrder requires Floor to be Comparable.
        pointsBySection = new TreeMap<>(Comparator.nullsFirst(Comparator.naturalOrder()));
    }


    @Override
    public void notifyDataSetChanged() {

        pointsBySection.clear();
        for (Point point : getOrganisation().getPointList()) {

            if (!textMatchesSearchTerm(point.getName(), getSearchTerm()))
                continue;

            // The indoor flag alone decides the key, so an outdoor point that still has a floor
            // set goes into the null section.
            Floor floor = point.isIndoors() ? point.getFloor() : null;
            ArrayList<Point> mapPoints = pointsBySection.get(floor);
            if (mapPoints == null)
                mapPoints = new ArrayList<>();

            mapPoints.add(point);
            // Putting the list back registers a list created just above. For a list that already
            // existed, it replaces the entry with itself.
            pointsBySection.put(floor, mapPoints);
        }
        // Called only after the rebuild, so listeners read the new map.
        super.notifyDataSetChanged();
    }


    @Override
    public String getSectionText(int groupPosition) {

        Floor floor = getGroup(groupPosition);
        return floor != null ? floor.toString() : LibraryInstance.getStringResource(R.string.labelNotIndoors);
    }


    @Override
    public int getGroupCount() {
        return pointsBySection.keySet().size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        Floor floor = getGroup(groupPosition);
        // The outdoor section has no Floor to hash, so it gets the fixed id Long.MIN_VALUE.
        return floor != null ? floor.hashCode() : Long.MIN_VALUE;
    }

    @Override
    public Floor getGroup(int groupPosition) {
        // Copies the sorted keys into a list so they can be indexed. For example, keys null, floor
        // 1 and floor 2 give the outdoor section position 0 and floor 2 position 2. An
        // out-of-range position throws IndexOutOfBoundsException.
        return new ArrayList<>(pointsBySection.keySet()).get(groupPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return pointsBySection.get(getGroup(groupPosition)).size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        Point point = getChild(groupPosition, childPosition);
        return point != null ? point.hashCode() : Long.MIN_VALUE;
    }

    @Override
    public Point getChild(int groupPosition, int childPosition) {
        return pointsBySection.get(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
