package com.renvera.visorbox.detector.android.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.renvera.visorbox.detector.android.R;
import com.renvera.visorbox.detector.android.util.LibraryInstance;

import java.util.HashMap;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * An {@link android.widget.ExpandableListAdapter} that has some additional logic
 * for group views, searching and remembering expanded or collapsed groups.
 */
public abstract class BaseExpandableListAdapterWithGroupView extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener {
    private Context context;
    private String searchTerm;
    private MustUpdateExpandedAndCollapsedGroupStateListener mustUpdateExpandedAndCollapsedGroupStateListener;

    /**
     * A map of the list item ids and whether they are expanded or collapsed.
     * Used to instruct the list items what status they should display.
     * If a list item id is not part of the map, then it gets displayed with its
     * default status.
     */
    private HashMap<Integer, Boolean> manuallyExpandedOrCollapsedGroups;

    public BaseExpandableListAdapterWithGroupView(Context context, String searchTerm, HashMap<Integer, Boolean> manuallyExpandedOrCollapsedGroups, MustUpdateExpandedAndCollapsedGroupStateListener mustUpdateExpandedAndCollapsedGroupStateListener) {
        this.context = context;
        this.searchTerm = searchTerm;
        // The map is kept by reference, not copied. The caller, setSearchTerm and onGroupClick all
        // work on the same instance.
        this.manuallyExpandedOrCollapsedGroups = manuallyExpandedOrCollapsedGroups;
        this.mustUpdateExpandedAndCollapsedGroupStateListener = mustUpdateExpandedAndCollapsedGroupStateListener;
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(this.context);
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public boolean hasSearchTerm() {
        return !TextUtils.isEmpty(searchTerm);
    }

    /**
     * A new term sends every group back to the defaults of expandAndCollapseGroups, which expand
     * all groups while a search term is set. The same term again, as the search field's restored
     * text brings after recreation, keeps the restored groups.
     */
    public void setSearchTerm(String searchTerm) {
        // reset manually expanded or collapsed items
        if (!TextUtils.equals(this.searchTerm, searchTerm)) {
            this.manuallyExpandedOrCollapsedGroups.clear();
        }

        // update search term
        this.searchTerm = searchTerm;
    }

    /**
     * Every whitespace-separated word of searchTerm must occur in text as a literal,
     * case-insensitive substring, in any order. For example, "st main" matches "Main Street" but
     * not "Main Road". Null or empty text never matches, and a null or empty term matches any
     * non-empty text.
     */
    public static boolean textMatchesSearchTerm(String text, String searchTerm) {
        if (text == null || text.equals("")) {
            return false;
        }

        if (searchTerm != null && !searchTerm.equals("")) {
            // Repeated spaces yield empty words. An empty quoted pattern matches anywhere, so such
            // words never reject a text.
            for (String temp : searchTerm.split("\\s")) {
                boolean found = Pattern.compile(Pattern.quote(temp),
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text)
                        .find();
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return the plural resource to use with {@link LibraryInstance#getPluralResource}.
     */
    public abstract int getPluralResource();

    /**
     * @param groupPosition the position of the group, for which
     *                      the views is returned.
     * @return the text for the group which describes its content, for example a city name.
     */
    public abstract String getSectionText(int groupPosition);

    /**
     * This method can be used to disable the inclusion of the number of list items in the section text.
     *
     * @param groupPosition the position of the group, for which
     *                      the views is returned.
     * @return true if the number of children of the group are added to {@link BaseExpandableListAdapterWithGroupView#getSectionText(int)} - string.
     */
    public boolean includeSectionNumbers(int groupPosition) {
        return true;
    }

    /**
     * This method can be used to control if a group can be expanded and collapsed.
     *
     * @param groupPosition the position of the group, for which
     *                      the views is returned.
     * @return true, if the group can be expanded and collapsed.
     */
    public boolean getGroupIsCollapsable(int groupPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView groupView;

        if (convertView == null) {
            groupView = new TextView(this.context);
            groupView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int paddingTopAndBottom = context.getResources().getDimensionPixelOffset(R.dimen.paddingTopAndBottomGroupInExpandableListView);
            groupView.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.paddingLeftGroupInExpandableListView), paddingTopAndBottom, 0, paddingTopAndBottom);
            ViewCompat.setAccessibilityHeading(groupView, true);
            ViewCompat.setAccessibilityLiveRegion(groupView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
        } else {
            groupView = (TextView) convertView;
        }

        // The tag holds the expanded state this view showed last. Only a change from that state
        // makes the view a polite live region, so screen readers announce expanding or collapsing
        // but not a plain rebind. A new view has no tag and stays silent.
        if (groupView.getTag() != null) {
            ViewCompat.setAccessibilityLiveRegion(groupView, ((Boolean) groupView.getTag()) == isExpanded ? ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE : ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
        }
        groupView.setTag(isExpanded);

        // label is the visible text and content the spoken one. Each gets its own suffixes below.
        String label = this.getSectionText(groupPosition);
        String content = this.getSectionText(groupPosition);

        if (getGroupIsCollapsable(groupPosition)) {
            content += String.format(", %1$s", isExpanded ?
                    context.getResources().getString(R.string.listAdapterHeadingStateExpanded) :
                    context.getResources().getString(R.string.listAdapterHeadingStateCollapsed));
        }

        if (includeSectionNumbers(groupPosition)) {
            label += String.format(" (%1$d)", getChildrenCount(groupPosition));
            content += String.format(", %1$s", LibraryInstance.getPluralResource(getPluralResource(), getChildrenCount(groupPosition)));
        }

        groupView.setText(label);

        groupView.setContentDescription(content);
        return groupView;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        // Returning true consumes the click, so the list leaves an expanded non-collapsable group
        // open.
        if (parent.isGroupExpanded(groupPosition) && !getGroupIsCollapsable(groupPosition)) {
            // don't collapse non collapsable groups
            return true;
        }

        // take the group id to store which list items the user expanded/collapsed himself
        Integer groupId = (int) parent.getExpandableListAdapter().getGroupId(groupPosition);

        // the state requested by this click
        Boolean expanded = !parent.isGroupExpanded(groupPosition);

        if (expanded) {
            // clear hashmap, so that everything else collapses
            manuallyExpandedOrCollapsedGroups.clear();
            Timber.d("collapse everything else");
        }

        // remember/overwrite state requested by user
        manuallyExpandedOrCollapsedGroups.put(groupId, expanded);

        Timber.d("expanded: %1$s, listener: %2$s", expanded, mustUpdateExpandedAndCollapsedGroupStateListener);
        if (expanded && this.mustUpdateExpandedAndCollapsedGroupStateListener != null) {
            Timber.d("mustUpdateExpandedAndCollapsedGroupStates");
            // schedule the update shortly after on the main thread
            new Handler(Looper.getMainLooper()).postDelayed(() -> mustUpdateExpandedAndCollapsedGroupStateListener.mustUpdateExpandedAndCollapsedGroupStates(), 50L);
        }

        // Returning false lets the list toggle the group itself.
        return false;
    }

    public HashMap<Integer, Boolean> getManuallyExpandedOrCollapsedGroups() {
        return manuallyExpandedOrCollapsedGroups;
    }

    /**
     * A stored state for the group id wins. Otherwise a group is expanded when expandEverything is
     * set, a search term exists or the group cannot be collapsed. Does nothing without a list or
     * an attached adapter.
     */
    public void expandAndCollapseGroups(ExpandableListView listView, boolean expandEverything) {
        if (listView == null || listView.getExpandableListAdapter() == null) {
            return;
        }
        for (int position = 0; position < this.getGroupCount(); position++) {
            int groupId = (int) this.getGroupId(position);

            if (manuallyExpandedOrCollapsedGroups.containsKey(groupId)) {
                // if key is present, show the group as defined
                if (manuallyExpandedOrCollapsedGroups.get(groupId)) {
                    listView.expandGroup(position);
                } else {
                    listView.collapseGroup(position);
                }
            } else {
                // if key is not present, the user has not expanded/collapsed the group and
                // the default must be used:
                // default: no search term -> collapse all groups
                // search term -> expand all groups
                if (expandEverything || hasSearchTerm() || !this.getGroupIsCollapsable(position)) {
                    listView.expandGroup(position);
                } else {
                    listView.collapseGroup(position);
                }
            }
        }
    }

    public Drawable getInRangeIcon(boolean isInRange) {
        return isInRange ?
                ContextCompat.getDrawable(context, R.drawable.image_point_in_range) : ContextCompat.getDrawable(context, R.drawable.image_point_not_in_range);
    }

    /**
     * Called on the main thread about 50 ms after the user expands a group.
     */
    public interface MustUpdateExpandedAndCollapsedGroupStateListener {
        void mustUpdateExpandedAndCollapsedGroupStates();
    }
}
