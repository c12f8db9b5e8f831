/*
 * Base for the fragments of PointListActivity: it takes the hosting activity as the controller on
 * attach and reports itself to the controller as the visible fragment in onResume, clearing that
 * again in onPause. Subclasses implement updatePointsListView to refresh their content.
 */
package com.renvera.visorbox.app.android.ui.fragment.pointlist;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.renvera.visorbox.app.android.ui.activity.PointListActivity;
import com.renvera.visorbox.app.android.ui.activity.PointListActivityController;

public abstract class PointListBaseFragment extends Fragment {

  protected PointListActivityController pointListActivityController;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The controller is set only when the host is a PointListActivity; any other host leaves it
    // null.
    if (context instanceof AppCompatActivity) {
      AppCompatActivity activity = (AppCompatActivity) context;
      if (activity instanceof PointListActivity) {
        pointListActivityController = (PointListActivity) activity;
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Cleared on pause so the controller does not keep a fragment that is no longer on screen as
    // the visible one.
    pointListActivityController.setCurrentlyVisibleFragment(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    pointListActivityController.setCurrentlyVisibleFragment(this);
  }

  public abstract void updatePointsListView();
}
