/*
 * Binds one child row per Point for an expandable list, while subclasses supply the groups and
 * children. Each bind reuses the row's views through a holder kept in the view's tag. Because rows
 * are recycled across points, each bind first strips the accessibility actions recorded at the
 * previous bind, then adds those that fit the current point. The detect button and the detect
 * action both hand the point to VisorBoxWorkManager to queue a sound request.
 */
package com.renvera.visorbox.detector.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.renvera.visorbox.detector.android.R;
import com.renvera.visorbox.detector.android.point.Organisation;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.util.LibraryInstance;
import com.renvera.visorbox.detector.android.util.TTSWrapper;
import com.renvera.visorbox.detector.android.visorbox.bt.worker.VisorBoxWorkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Knows how to create list items for {@link Point}s.
 */
public abstract class BaseExpandableListAdapterForPoints extends BaseExpandableListAdapterWithGroupView {
    /**
     * Set by the constructor and only returned by getOrganisation; nothing in this class reads it.
     */
    private Organisation organisation;

    /**
     * Holds and reuses views for a list item
     */
    private class EntryHolder {
        ImageView imageInRange;
        TextView labelPoint;
        ImageButton buttonDetectVisorBox;
        // The action ids that this row's label got at its latest bind.
        List<Integer> accessibilityActionIdList = new ArrayList<>();
    }

    public BaseExpandableListAdapterForPoints(Context context, Organisation organisation, String searchTerm, HashMap<Integer, Boolean> manuallyExpandedOrCollapsedGroups, MustUpdateExpandedAndCollapsedGroupStateListener mustUpdateExpandedAndCollapsedGroupStateListener) {
        super(context, searchTerm, manuallyExpandedOrCollapsedGroups, mustUpdateExpandedAndCollapsedGroupStateListener);
        this.organisation = organisation;
    }

    public Organisation getOrganisation() {
        return organisation;
    }

    @Override
    public int getPluralResource() {
        // Lets the base class's group view put the number of points in a group heading in the
        // right plural form.
        return R.plurals.point;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Children of any subclass must be Point objects, or this cast fails.
        final Point point = (Point) getChild(groupPosition, childPosition);
        final EntryHolder entryHolder;
        // A new row inflates the layout once and caches its views in a holder stored as the tag,
        // and a recycled row reads that holder back.
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.listitem_object_in_range, parent, false);
            entryHolder = new EntryHolder();
            entryHolder.imageInRange = convertView.findViewById(R.id.imageInRange);
            entryHolder.labelPoint = convertView.findViewById(R.id.labelObjectName);
            entryHolder.buttonDetectVisorBox = convertView.findViewById(R.id.buttonDetectVisorBox);
            convertView.setTag(entryHolder);
        } else {
            entryHolder = (EntryHolder) convertView.getTag();
        }

        entryHolder.imageInRange.setImageDrawable(getInRangeIcon(point.isInRange()));
        // Screen readers hear the name plus the in-range label on a second line when the point is
        // in range, while the visible text stays the bare name.
        entryHolder.labelPoint.setContentDescription(
                point.isInRange() ?
                        String.format("%1$s\n%2$s", point.toString(), LibraryInstance.getStringResource(R.string.labelInRange)) :
                        point.toString()
        );
        entryHolder.labelPoint.setText(point.toString());
        entryHolder.labelPoint.setFocusable(true);

        // The row may last have shown another point, so the actions added then are removed first;
        // otherwise a screen reader could still speak that point's text or detect it.
        for (Integer accessibilityActionId : entryHolder.accessibilityActionIdList) {
            ViewCompat.removeAccessibilityAction(entryHolder.labelPoint, accessibilityActionId);
        }
        entryHolder.accessibilityActionIdList.clear();

        // Each action below is added only when it applies, so a row carries zero to three custom
        // actions.
        if (point.getDescription() != null) {
            Integer accessibilityAction = ViewCompat.addAccessibilityAction(
                    entryHolder.labelPoint,
                    LibraryInstance.getStringResource(R.string.actionAnnounceVisorBoxDescription),
                    (view, arguments) -> {
                        // The text is read again when the action runs, and the fallback message
                        // covers a description that has become null since the bind.
                        String text = point.getDescription();
                        if (text == null) {
                            text = LibraryInstance.getStringResource(R.string.messageVisorBoxHasNoDescription);
                        }
                        TTSWrapper.getInstance().announce(text);
                        return true;
                    });
            // Only ids that were really assigned are recorded, so the next bind removes exactly
            // what this one added.
            if (accessibilityAction != View.NO_ID) {
                entryHolder.accessibilityActionIdList.add(accessibilityAction);
            }
        }

        if (point.getNavigation() != null) {
            Integer accessibilityAction = ViewCompat.addAccessibilityAction(
                    entryHolder.labelPoint,
                    LibraryInstance.getStringResource(R.string.actionAnnounceVisorBoxNavigation),
                    (view, arguments) -> {
                        String text = point.getNavigation();
                        if (text == null) {
                            text = LibraryInstance.getStringResource(R.string.messageVisorBoxHasNoNavigation);
                        }
                        TTSWrapper.getInstance().announce(text);
                        return true;
                    });
            if (accessibilityAction != View.NO_ID) {
                entryHolder.accessibilityActionIdList.add(accessibilityAction);
            }
        }

        // Offered only while the point is in range, like the detect button.
        if (point.isInRange()) {
            Integer accessibilityAction = ViewCompat.addAccessibilityAction(
                    entryHolder.labelPoint,
                    LibraryInstance.getStringResource(R.string.actionDetectVisorBox),
                    (view, arguments) -> {
                        VisorBoxWorkManager.enqueuePlaySoundsRequest(point);
                        return true;
                    });
            if (accessibilityAction != View.NO_ID) {
                entryHolder.accessibilityActionIdList.add(accessibilityAction);
            }
        }

        entryHolder.buttonDetectVisorBox.setContentDescription(String.format("%1$s: %2$s", LibraryInstance.getStringResource(R.string.buttonDetectVisorBox), point.getShortName()));
        // A fresh listener each bind replaces the one from the row's previous point, so a click
        // queues a request for the point shown now.
        entryHolder.buttonDetectVisorBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VisorBoxWorkManager.enqueuePlaySoundsRequest(point);
            }
        });

        // INVISIBLE rather than GONE keeps the button's space in the row when the point is out of
        // range.
        entryHolder.buttonDetectVisorBox.setVisibility(point.isInRange() ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
