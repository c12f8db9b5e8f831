/*
 * Lets point-list fragments read the host activity's organisation and register themselves as the
 * visible fragment for refreshes.
 */
package com.renvera.visorbox.app.android.ui.activity;

import com.renvera.visorbox.app.android.ui.fragment.pointlist.PointListBaseFragment;
import com.renvera.visorbox.detector.android.point.Organisation;

public interface PointListActivityController {
    Organisation getOrganisation();
    void setCurrentlyVisibleFragment(PointListBaseFragment fragment);
}
