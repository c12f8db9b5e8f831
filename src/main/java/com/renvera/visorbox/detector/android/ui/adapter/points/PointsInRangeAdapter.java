/*
 * Lists the points currently in range in two fixed groups: a single nearest point, and all
 * in-range points that match the search term. notifyDataSetChanged computes both groups from the
 * organisation's in-range list. refreshNearestPoint updates only the nearest point and reports
 * whether it changed. The nearest point is kept between calls and replaced only when another
 * point's RSSI beats it by more than the threshold, so the top entry does not flip on small signal
 * changes.
 */
package com.renvera.visorbox.detector.android.ui.adapter.points;

import android.content.Context;

import com.renvera.visorbox.detector.android.R;
import com.renvera.visorbox.detector.android.point.Organisation;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.ui.adapter.BaseExpandableListAdapterForPoints;
import com.renvera.visorbox.detector.android.ui.adapter.BaseExpandableListAdapterWithGroupView;
import com.renvera.visorbox.detector.android.util.LibraryInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class PointsInRangeAdapter extends BaseExpandableListAdapterForPoints {

    public static final int RSSI_THRESHOLD = 5; // the threshold towards the currently nearest point, that must be fulfilled,

    // before we replace the current nearest point by a new one

    public static final int GROUP_POSITION_NEAREST_POINT = 0;
    /**
     * These positions match the cases in getGroup, getChildrenCount and getChild. Any other
     * position gets a null group, zero children and a null child.
     */
    public static final int GROUP_POSITION_ALL_POINTS = 1;

    /**
     * Kept between refreshes because getNearestPoint compares each new best point against it.
     */
    private Point nearestPoint = null;
    /**
     * Filtered by the search term, unlike the nearest point, which is chosen from all in-range
     * points.
     */
    private List<Point> pointList;


    public PointsInRangeAdapter(Context context,
                                Organisation organisation,
                                String searchTermNotLowercase,
                                HashMap<Integer, Boolean> expandedAndCollapsedGroupStates,
                                BaseExpandableListAdapterWithGroupView.MustUpdateExpandedAndCollapsedGroupStateListener listener) {

        super(context, organisation, searchTermNotLowercase, expandedAndCollapsedGroupStates, listener);

        pointList = new ArrayList<>();
    }


    public boolean hasPointsInRange() {
        return !getOrganisation().getPointsInRangeList().isEmpty();
    }


    // the nearest point is only replaced if the new one's RSSI is better by more than RSSI_THRESHOLD
    // if there is a change we report it
    public boolean refreshNearestPoint() {

        // When no point is in range, getNearestPoint returns null, so this method keeps the
        // previous nearest point and returns false. notifyDataSetChanged, by contrast, assigns the
        // null and clears it.
        Point newNearestPoint = getNearestPoint(getOrganisation().getPointsInRangeList(), nearestPoint);
        if (newNearestPoint != null && !newNearestPoint.equals(nearestPoint)) {
            nearestPoint = newNearestPoint;
            return true;
        }
        else
            return false;
    }


    @Override
    public void notifyDataSetChanged() {

        List<Point> pointsInRangeList = getOrganisation().getPointsInRangeList();

        // Chosen from the unfiltered list, so the nearest-point group ignores the search term.
        nearestPoint = getNearestPoint(pointsInRangeList, nearestPoint);

        List<Point> matchingPoints = new ArrayList<>();
        for (Point point : pointsInRangeList)
            if (textMatchesSearchTerm(point.getName(), getSearchTerm()))
                matchingPoints.add(point);

        pointList = matchingPoints;
        Timber.d("num points: %1$d", pointList.size());

        super.notifyDataSetChanged();
    }


    private static Point getNearestPoint(List<Point> list, Point currentNearestPoint) {

        if (list == null || list.isEmpty())
            return null;

        // Scans for the highest RSSI. On a tie, the earlier point in the list wins because the
        // comparison is strict.
        Point bestPoint = list.get(0);
        for (Point point : list)
            if (bestPoint.getCorrespondingVisorBox().getRssi() < point.getCorrespondingVisorBox().getRssi())
                bestPoint = point;

        // A current point that has left range is replaced without any threshold check.
        if (currentNearestPoint == null || !currentNearestPoint.isInRange()) // if the current point is not in range, we must return a new point
            return bestPoint;
        else {
            int bestRssi = bestPoint.getCorrespondingVisorBox().getRssi();
            int currentBestRssi = currentNearestPoint.getCorrespondingVisorBox().getRssi();
            // Worked example with a threshold of 5: current -70 and best -66 give -70 < -71, which
            // is false, so the current point stays. Best -60 gives -70 < -65, which is true, so
            // the new point wins. When the current point is itself the best, the test fails and it
            // is kept.
            return (currentBestRssi < (bestRssi - RSSI_THRESHOLD)) ? bestPoint : currentNearestPoint;
        }
    }


    @Override // no section number for the nearest point group
    public boolean includeSectionNumbers(int groupPosition) {
        // Group 0 never shows a number, and every other group follows the base class.
        return groupPosition != GROUP_POSITION_NEAREST_POINT && super.includeSectionNumbers(groupPosition);
    }


    @Override
    public String getSectionText(int groupPosition) {
        return getGroup(groupPosition);
    }


    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // There are always exactly two groups, so the position itself serves as a stable id.
        return groupPosition;
    }

    @Override
    public String getGroup(int groupPosition) {
        switch (groupPosition) {

            case GROUP_POSITION_NEAREST_POINT:
                return LibraryInstance.getStringResource(R.string.groupNearestPoint);

            case GROUP_POSITION_ALL_POINTS:
                // The label switches to search results while a search term is set.
                return hasSearchTerm() ? LibraryInstance.getStringResource(R.string.groupSearchResults) :
                        LibraryInstance.getStringResource(R.string.groupAllPointsInRange);

            default:
                return null;
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        switch (groupPosition) {

            case GROUP_POSITION_NEAREST_POINT:
                return nearestPoint != null ? 1 : 0; // only 1 point, if existing

            case GROUP_POSITION_ALL_POINTS:
                return pointList.size();

            default:
                return 0;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        Point point = getChild(groupPosition, childPosition);
        // Long.MIN_VALUE covers the empty nearest-point group, where getChild returns null.
        return point != null ? point.hashCode() : Long.MIN_VALUE;
    }

    @Override
    public Point getChild(int groupPosition, int childPosition) {

        switch (groupPosition) {

            case GROUP_POSITION_NEAREST_POINT:
                // childPosition is ignored because this group holds at most one point.
                return nearestPoint;

            case GROUP_POSITION_ALL_POINTS:
                return pointList.get(childPosition);

            default:
                return null;
        }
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
