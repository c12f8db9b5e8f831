/*
 * Lists the organisation's points in range through PointsInRangeAdapter, with the same search
 * field, child-click navigation and saved expanded/collapsed map as the all-points list. While
 * resumed, a main-looper Handler runs this fragment as a Runnable every 3000 ms; each run asks the
 * adapter to refresh the nearest point and, when it reports a change, rebinds only the visible row
 * for the first child of the first group. onResume starts that cycle and onPause removes the
 * pending run. Instead of registering an empty view, updatePointsListView toggles the list and the
 * empty label depending on whether the adapter has points in range.
 */
package com.renvera.visorbox.app.android.ui.fragment.pointlist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renvera.visorbox.app.android.R;
import com.renvera.visorbox.app.android.ui.UiHelper;
import com.renvera.visorbox.app.android.ui.activity.VisorBoxActivity;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.ui.adapter.BaseExpandableListAdapterWithGroupView;
import com.renvera.visorbox.detector.android.ui.adapter.points.PointsInRangeAdapter;

import java.util.HashMap;

import timber.log.Timber;

public class PointsInRangeFragment extends PointListBaseFragment
    implements Runnable, BaseExpandableListAdapterWithGroupView.MustUpdateExpandedAndCollapsedGroupStateListener {

  private static final String KEY_MANUALLY_EXPANDED_OR_COLLAPSED_GROUPS =
      "manuallyExpandedOrCollapsedGroups";
  /**
   * Delay before the first refresh after onResume and between refreshes, since each run posts
   * itself again with it.
   */
  private static final long REFRESHMENT_INTERVAL_IN_MILLISECONDS = 3000L;

  private PointsInRangeAdapter adapter;
  private TextView labelEmptyPointList;
  private EditText editSearch;
  private ExpandableListView listViewPoints;
  /**
   * Bound to the main looper so run touches the list views on the UI thread.
   */
  private Handler updateNearestPointHandler;

  public static PointsInRangeFragment newInstance() {
    return new PointsInRangeFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    updateNearestPointHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(
        R.layout.layout_edit_text_and_expandable_list_view, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    labelEmptyPointList = view.findViewById(R.id.labelEmptyList);
    // Hidden at first; from then on updatePointsListView decides whether the label or the list is
    // shown.
    labelEmptyPointList.setVisibility(View.GONE);
    editSearch = view.findViewById(R.id.editSearch);
    editSearch.addTextChangedListener(new UiHelper.TextChangedListener<EditText>(editSearch) {

      // Emptiness at the last change, true for a fresh field, so the hint is recomputed only when
      // emptiness flips.
      boolean wasEmpty = true;

      @Override
      public void onTextChanged(EditText view, Editable editable) {
        if (wasEmpty != view.getText().toString().isEmpty()) {
          updateEditTextHint();
          wasEmpty = !wasEmpty;
        }
        // The filter is skipped while the adapter has not been created yet.
        if (adapter != null) {
          adapter.setSearchTerm(editSearch.getText().toString());
          updatePointsListView();
        }
      }
    });

    editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(final TextView v, int actionId, final KeyEvent event) {
        if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_SEARCH, event)) {
          UiHelper.hideKeyboard(PointsInRangeFragment.this);
          return true;
        }
        return false;
      }
    });

    listViewPoints = view.findViewById(R.id.expandableListView);
    listViewPoints.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                  int childPosition, long id) {
        if (adapter == null) {
          return false;
        }
        Point point = adapter.getChild(groupPosition, childPosition);
        Timber.d("selected: %1$s", point);
        if (point != null) {
          Intent intent = new Intent(getActivity(), VisorBoxActivity.class);
          intent.putExtra(VisorBoxActivity.KEY_POINT, point);
          startActivity(intent);
        }
        return true;
      }
    });

    // Built with the current search text, the saved or empty group map, and this fragment as
    // listener for requests to reapply group states.
    adapter =
        new PointsInRangeAdapter(getActivity(), pointListActivityController.getOrganisation(),
            editSearch.getText().toString(), savedInstanceState != null ?
            (HashMap)
                savedInstanceState.getSerializable(KEY_MANUALLY_EXPANDED_OR_COLLAPSED_GROUPS) :
            new HashMap<>(), this);
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(KEY_MANUALLY_EXPANDED_OR_COLLAPSED_GROUPS,
        adapter.getManuallyExpandedOrCollapsedGroups());
  }

  @Override
  public void onPause() {
    super.onPause();
    listViewPoints.setAdapter((ExpandableListAdapter) null);
    listViewPoints.setOnGroupClickListener(null);
    listViewPoints.setEmptyView(null);
    // The pending refresh is removed so run does not fire while the list is detached; onResume
    // posts it again.
    updateNearestPointHandler.removeCallbacks(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    updateEditTextHint();
    listViewPoints.setAdapter(adapter);
    listViewPoints.setOnGroupClickListener(adapter);
    updatePointsListView();
    // The first refresh runs one full interval later, since the list was just updated.
    updateNearestPointHandler.postDelayed(this, REFRESHMENT_INTERVAL_IN_MILLISECONDS);
  }

  @Override
  public void updatePointsListView() {
    if (adapter == null || listViewPoints == null) {
      return;
    }
    adapter.notifyDataSetChanged();
    // Group states are reapplied with true here, where the all-points list passes false.
    adapter.expandAndCollapseGroups(listViewPoints, true);
    // "No points available" when the organisation has no points at all; otherwise the points exist
    // but none is in range.
    labelEmptyPointList.setText(
        pointListActivityController.getOrganisation().getPointList().isEmpty() ?
            getResources().getString(R.string.messageNoPointsAvailable) :
            getResources().getString(R.string.messageNoPointsInRange));
    Timber.d("updatePointsListView");

    // The label is shown in place of the list whenever the adapter reports no points in range,
    // regardless of the search term.
    if (adapter.hasPointsInRange()) {
      labelEmptyPointList.setVisibility(View.GONE);
      listViewPoints.setVisibility(View.VISIBLE);
    } else {
      listViewPoints.setVisibility(View.GONE);
      labelEmptyPointList.setVisibility(View.VISIBLE);
    }
  }

  private void updateEditTextHint() {
    editSearch.setHint(editSearch.getText().toString().isEmpty() ?
        getResources().getString(R.string.editSearchHint) : null);
  }

  @Override
  public void run() {
    if (adapter != null && adapter.refreshNearestPoint()) {
      int start = listViewPoints.getFirstVisiblePosition();
      // The last visible position is read once, before any row is rebound.
      for (int i = start, j = listViewPoints.getLastVisiblePosition(); i <= j; i++) {
        long pos = listViewPoints.getExpandableListPosition(i);
        int group = ExpandableListView.getPackedPositionGroup(pos);
        int child = ExpandableListView.getPackedPositionChild(pos);
        // Only the first child of the first group shows the nearest point
        if (group == 0 && child == 0) {
          Timber.d("run: refresh view");
          View view = listViewPoints.getChildAt(i -
              listViewPoints.getFirstVisiblePosition());
          listViewPoints.getAdapter().getView(i, view, listViewPoints);
        }
      }
    }
    // The tick posts itself again even when nothing changed, so the cycle continues until onPause
    // removes it.
    updateNearestPointHandler.postDelayed(this, REFRESHMENT_INTERVAL_IN_MILLISECONDS);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The keyboard is hidden only when the fragment really goes away, not during a configuration
    // change.
    if (!getActivity().isChangingConfigurations()) {
      UiHelper.hideKeyboard(this);
    }
  }

  @Override
  public void mustUpdateExpandedAndCollapsedGroupStates() {
    updatePointsListView();
  }
}
