package com.renvera.visorbox.app.android.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.renvera.visorbox.app.android.BuildConfig;
import com.renvera.visorbox.app.android.R;
import com.renvera.visorbox.app.android.util.ApplicationInstance;
import com.renvera.visorbox.app.android.util.SettingsManager;
import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.ui.activity.AcquireScanPermissionsActivity;
import com.renvera.visorbox.detector.android.util.VBDetector;

import timber.log.Timber;

@SuppressLint("Registered")
public abstract class AbstractActivity extends AcquireScanPermissionsActivity implements DataCache.DataCacheListener {
    private static final String KEY_BLUETOOTH_SCAN_DISABLED_MESSAGE = "bluetoothScanDisabledMessage";

    private VBDetector vbDetectorInstance;
    private DataCache dataCacheInstance;

    public ApplicationInstance applicationInstance;

    public SettingsManager settingsManagerInstance;

    private String bluetoothScanDisabledMessage;

    /**
     * Subclasses whose layout root has another id override this. onResume needs a view with this
     * id to exist.
     */
    public int getRootViewResId() {
        return R.id.layoutRoot;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationInstance = ApplicationInstance.getInstance();

        settingsManagerInstance = SettingsManager.getInstance();

        vbDetectorInstance = VBDetector.getInstance();

        dataCacheInstance = DataCache.getInstance();

        // Restores the message saved in onSaveInstanceState, so a disabled scan state survives
        // recreation.
        bluetoothScanDisabledMessage = savedInstanceState != null ? savedInstanceState.getString(KEY_BLUETOOTH_SCAN_DISABLED_MESSAGE) : null;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_BLUETOOTH_SCAN_DISABLED_MESSAGE, bluetoothScanDisabledMessage);
    }

    @Override
    public void onPause() {
        super.onPause();

        applicationInstance.startActivityTransitionTimer();

        dataCacheInstance.listenForEvents(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        applicationInstance.stopActivityTransitionTimer();
        
        // Cache events reach this activity only while it is resumed, because onPause detaches it
        // by passing null.
        dataCacheInstance.listenForEvents(this);

        {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(getRootViewResId()), (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                Timber.d("insets: %1$s", insets);

                // The root view's layout params must be MarginLayoutParams, or this cast throws.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                // Top and bottom margins follow the system bars, so the content stays clear of
                // them. Left and right margins are left unchanged.
                lp.topMargin = insets.top;
                lp.bottomMargin = insets.bottom;

                v.setLayoutParams(lp);

                // Return CONSUMED if you don't want the window insets to keep passing
                // down to descendant views.
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // On return from the background, the scan is retried, also when a disable message is
        // stored, since Bluetooth, location or a permission may have been switched on meanwhile.
        // Otherwise the stored message is passed again to bluetoothScanDisabled, so subclasses can
        // show it.
        if (applicationInstance.wasInBackground) {
            applicationInstance.wasInBackground = false; // reset scan flag to avoid executing it on every onResume, because onResume can be called on every activity change

            tryToReEnableBluetoothScan();
        }
        else {
            // Re-applies the message restored in onCreate or kept from earlier. A null or empty
            // message means the scan is not reported as disabled.
            bluetoothScanDisabled(bluetoothScanDisabledMessage);
        }
    }

    @Override
    public void onCacheUpdated() {
        // override to update the UI
    }

    @Override
    public void tryToReEnableBluetoothScan() {
        boolean success = vbDetectorInstance.start(BuildConfig.IBEACON_UUID, BuildConfig.VISOR_BOX_SERVICE_UUID);

        Timber.d("tryToReEnableBluetoothScan, success=%1$s", success);

        if (success) {
            // Clears the stored message, so a later return from the background retries the scan
            // again.
            bluetoothScanDisabled(null);

            onCacheUpdated(); // listener only gets called when there is an added or removed point
        }
    }

    @Override
    public void bluetoothScanDisabled(String message) {
        Timber.d("bluetoothScanDisabled: %1$s", message);

        bluetoothScanDisabledMessage = message;
    }

    @Override
    public void onPointInRange(Point point) {
        // Assumes every point has an organisation; a null one throws here.
        Timber.i("New point: %1$s in organisation: %2$s", point.getName(), point.getOrganisation().getName());
    }
}
