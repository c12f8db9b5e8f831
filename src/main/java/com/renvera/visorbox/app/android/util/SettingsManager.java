package com.renvera.visorbox.app.android.util;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Manages the app settings.
 *
 */
public class SettingsManager {

    private static SettingsManager managerInstance = null;
    private SharedPreferences settings;

    private static final String KEY_AUTO_SCAN_FOR_VISOR_BOXES = "autoScanForVisorBoxes";


    /**
     * Returns the SettingsManager instance managing the app settings.
     * @return the SettingsManager instance
     */
    public static SettingsManager getInstance() {
        // The first check skips locking once the instance exists; only the initial calls pay for
        // the synchronized path.
        if (managerInstance == null) {
            managerInstance = getInstanceSynchronized();
        }
        return managerInstance;
    }


    private synchronized static SettingsManager getInstanceSynchronized() {
        // Repeated under the class lock so that threads racing past the first check still create
        // only one SettingsManager.
        if (managerInstance == null) {
            managerInstance = new SettingsManager();
        }
        return managerInstance;
    }


    private SettingsManager() {
        // The default preferences are fetched once here; every later get and set goes through this
        // same object.
        settings = PreferenceManager.getDefaultSharedPreferences(ApplicationInstance.getContext());
    }


    /**
     * Returns the current application version.
     * @return the current application version, or an empty string if it cannot be determined
     */
    public String getApplicationVersion() {
        try {
            return ApplicationInstance.getContext().getPackageManager()
                    .getPackageInfo(ApplicationInstance.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
        }

        return "";
    }


    /**
     * Returns whether the app should automatically scan for Visor Boxes in range.
     * The default is true.
     * @return true if the app should automatically scan for Visor Boxes in range
     */
    public boolean getAutoScanForVisorBoxes() {
        return settings.getBoolean(KEY_AUTO_SCAN_FOR_VISOR_BOXES, true);
    }


    /**
     * Sets whether the app should automatically scan for Visor Boxes in range.
     * @param autoScanForVisorBoxes true if the app should automatically scan for Visor Boxes in range.
     */
    public void setAutoScanForVisorBoxes(boolean autoScanForVisorBoxes) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_AUTO_SCAN_FOR_VISOR_BOXES, autoScanForVisorBoxes);
        // apply() updates the in-memory value at once, so the getter sees it immediately, while
        // the disk write happens in the background.
        editor.apply();
    }

}
