/*
 * Reads an ExpandableListView as rows of text and taps its groups or children through the list's
 * own click handling.
 */
package com.renvera.visorbox.app.android;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What an expandable list shows, read as a user sees it, and taps on it. */
public final class Lists {
    private Lists() {
    }

    /** Each group's header text, then "  " and the text of each child while expanded. */
    public static List<String> shown(ExpandableListView list) {
        // Asks the adapter for fresh views without recycling, so the text follows the adapter's
        // data even for rows not laid out; a group view that is not a TextView fails the cast.
        List<String> rows = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            boolean expanded = list.isGroupExpanded(g);
            rows.add(((TextView) adapter.getGroupView(g, expanded, null, list)).getText().toString());
            if (expanded) {
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    View child = adapter.getChildView(g, c, false, null, list);
                    // Child rows are indented by two spaces, as in "  City Museum", which tells
                    // them apart from group headers.
                    rows.add("  " + ((TextView) child.findViewById(com.renvera.visorbox.detector.android.R.id.labelObjectName)).getText());
                }
            }
        }
        return rows;
    }

    public static void tapGroup(ExpandableListView list, int group) {
        tap(list, ExpandableListView.getPackedPositionForGroup(group));
    }

    public static void tapChild(ExpandableListView list, int group, int child) {
        tap(list, ExpandableListView.getPackedPositionForChild(group, child));
    }

    private static void tap(ExpandableListView list, long packedPosition) {
        // getChildAt counts from the first visible row, so the flat position is shifted by
        // getFirstVisiblePosition before the click goes to the list.
        int flat = list.getFlatListPosition(packedPosition);
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
    }
}
