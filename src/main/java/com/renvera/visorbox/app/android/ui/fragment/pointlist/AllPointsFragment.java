/*
 * Shows every point of the controller's organisation in an expandable list grouped by
 * PointsBySectionAdapter and filtered by a search field. Each text change passes the search term
 * to the adapter and refreshes the list, and tapping a child opens VisorBoxActivity with that
 * point. The adapter is built once in onViewCreated with the map of manually expanded or collapsed
 * groups, taken from the saved state or started empty, and onSaveInstanceState writes that map
 * back. The list is bound to the adapter only between onResume and onPause, and the adapter calls
 * back through mustUpdateExpandedAndCollapsedGroupStates when group states must be applied again.
 */
package com.renvera.visorbox.app.android.ui.fragment.pointlist;

import android.content.Intent;
import android.os.Bundle;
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
import com.renvera.visorbox.detector.android.ui.adapter.points.PointsBySectionAdapter;

import java.util.HashMap;

import timber.log.Timber;

public class AllPointsFragment extends PointListBaseFragment
    implements BaseExpandableListAdapterWithGroupView.MustUpdateExpandedAndCollapsedGroupStateListener {

  /**
   * Bundle key for the adapter's map of manually expanded or collapsed groups, so the user's
   * choices survive recreation of the fragment.
   */
  private static final String KEY_MANUALLY_EXPANDED_OR_COLLAPSED_GROUPS =
      "manuallyExpandedOrCollapsedGroups";

  /**
   * Created at the end of onViewCreated and null before then, which is why the listeners and
   * updatePointsListView check it.
   */
  private PointsBySectionAdapter adapter;
  private TextView labelEmptyPointList;
  private EditText editSearch;
  private ExpandableListView listViewPoints;

  public static AllPointsFragment newInstance() {
    return new AllPointsFragment();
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

    editSearch = view.findViewById(R.id.editSearch);
    editSearch.addTextChangedListener(new UiHelper.TextChangedListener<EditText>(editSearch) {

      // Emptiness at the last change, true for a fresh field, so the hint is recomputed only when
      // emptiness flips: typing "a" into an empty field flips it once, and typing "b" after that
      // changes nothing.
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
        // Only the search action, as judged by UiHelper, is consumed by hiding the keyboard; other
        // actions return false so their default handling still runs.
        if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_SEARCH, event)) {
          UiHelper.hideKeyboard(AllPointsFragment.this);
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
        // Without an adapter the click is left unhandled.
        if (adapter == null) {
          return false;
        }
        Point point = adapter.getChild(groupPosition, childPosition);
        Timber.d("selected: %1$s", point);
        // A null child still returns true, so the click counts as handled without opening
        // anything.
        if (point != null) {
          Intent intent = new Intent(getActivity(), VisorBoxActivity.class);
          intent.putExtra(VisorBoxActivity.KEY_POINT, point);
          startActivity(intent);
        }
        return true;
      }
    });

    // Built with the current search text so the filter matches the field, and with this fragment
    // as listener so the adapter can ask for group states to be applied again; the saved map is
    // taken through a raw HashMap cast.
    adapter =
        new PointsBySectionAdapter(getActivity(), pointListActivityController.getOrganisation(),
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
    // Adapter, group click listener and empty view are detached while paused, and onResume
    // attaches them again.
    listViewPoints.setAdapter((ExpandableListAdapter) null);
    listViewPoints.setOnGroupClickListener(null);
    listViewPoints.setEmptyView(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The text may have changed while paused, so the hint is recomputed before the list is shown.
    updateEditTextHint();
    listViewPoints.setAdapter(adapter);
    listViewPoints.setOnGroupClickListener(adapter);
    listViewPoints.setEmptyView(labelEmptyPointList);
    updatePointsListView();
  }

  @Override
  public void updatePointsListView() {
    if (adapter == null || listViewPoints == null) {
      return;
    }
    adapter.notifyDataSetChanged();
    adapter.expandAndCollapseGroups(listViewPoints, false);
    labelEmptyPointList.setText(
        pointListActivityController.getOrganisation().getPointList().isEmpty() ?
            getResources().getString(R.string.messageNoPointsAvailable) :
            getResources().getString(R.string.messageNoPointsForFilter));
  }

  private void updateEditTextHint() {
    // The hint appears only while the field is empty; null clears it once text is present.
    editSearch.setHint(editSearch.getText().toString().isEmpty() ?
        getResources().getString(R.string.editSearchHint) : null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The keyboard is hidden only when the fragment really goes away, not when it is recreated for
    // a configuration change such as a rotation.
    if (!getActivity().isChangingConfigurations()) {
      UiHelper.hideKeyboard(this);
    }
  }

  @Override
  public void mustUpdateExpandedAndCollapsedGroupStates() {
    updatePointsListView();
  }
}
