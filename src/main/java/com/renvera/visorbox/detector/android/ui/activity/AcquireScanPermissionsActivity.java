/*
 * Turns the app's own local broadcast requests into runtime permission prompts, a system Bluetooth
 * enable request or a location settings dialog, and reports every outcome to the subclass through
 * the two abstract callbacks. Both receivers are registered in onResume and removed in onPause, so
 * requests and sensor changes are only handled while the activity is in the foreground. An
 * enable-module request first checks the matching permission and, if it is missing, rebroadcasts
 * the permission request to the same receiver. Results return through onActivityResult and
 * onRequestPermissionsResult, which re-check the current state instead of reading the returned
 * codes.
 */
package com.renvera.visorbox.detector.android.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvera.visorbox.detector.android.R;
import com.renvera.visorbox.detector.android.util.LibraryInstance;

/**
 * <p>Abstract class encapsulating the acquisition of different important permissions and necessary system
 *    features.</p>
 * 
 */
public abstract class AcquireScanPermissionsActivity extends AppCompatActivity {

	/**
	 * Action names for requests sent with LocalBroadcastManager; localIntentReceiver dispatches on
	 * them, and a broadcast sent while the activity is paused finds no registered receiver.
	 */
	public static final String REQUEST_NO_SYSTEM_FEATURE_BLE              = "com.renvera.visorbox.detector.android.request.no_system_feature_ble",  
							   REQUEST_BLUETOOTH_SCAN_AND_CONNECT_PERMISSION  = "com.renvera.visorbox.detector.android.request.bluetooth_scan_and_connect_permission",
							   REQUEST_LOCATION_PERMISSION            = "com.renvera.visorbox.detector.android.request.location_permission",
							   REQUEST_ENABLE_BLUETOOTH_MODULE        = "com.renvera.visorbox.detector.android.request.enable_bluetooth_module",
							   REQUEST_ENABLE_LOCATION_MODULE         = "com.renvera.visorbox.detector.android.request.enable_location_module";

	/**
	 * Request codes kept distinct: the first two come back in onRequestPermissionsResult, the last
	 * two in onActivityResult, and each switch uses them to pick the state to re-check.
	 */
	private static final int PERMISSION_REQUEST_BLUETOOTH_DEVICE_SCAN_AND_CONNECT = 0x1;
	private static final int PERMISSION_REQUEST_FINE_LOCATION = 0x2;
	private static final int PERMISSION_REQUEST_ENABLE_BLUETOOTH_MODULE = 0x3;
	private static final int PERMISSION_REQUEST_ENABLE_GPS_MODULE = 0x4;

	/**
	 * Abstract method to be overridden when Bluetooth scanning is 
	 * not possible.
	 * 
	 * @param message The explanation of the circumstance.
	 */
	public abstract void bluetoothScanDisabled(String message);

	/**
	 * Abstract method to be overridden when a missing permission or
	 * system feature may have become available again.
	 */
	public abstract void tryToReEnableBluetoothScan();

	/**
	 * Checks if there is Bluetooth LE Hardware support on the device.
	 * 
	 * @return True, if there is support.
	 */
	public static boolean isBluetoothLeHardwareAvailable() {
		// The adapter check short-circuits first, so a device without an adapter returns false
		// before the package manager is queried; both the classic and LE features are required.
		return LibraryInstance.getBluetoothAdapter() != null && 
               LibraryInstance.getLibraryContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) &&
               LibraryInstance.getLibraryContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Checks for Bluetooth scan and connect permissions.
	 * 
	 * @return True, if both are granted.
	 */
	public static boolean isBluetoothPermissionGranted() {
		// BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12 (S),
		// so older versions report them as granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			return true;
		}
		return ContextCompat.checkSelfPermission(LibraryInstance.getLibraryContext(), android.Manifest.permission.BLUETOOTH_SCAN)   == PackageManager.PERMISSION_GRANTED && 
			   ContextCompat.checkSelfPermission(LibraryInstance.getLibraryContext(), android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks for Location feature permissions.
	 *
	 * @return True, if both are granted.
	 */
	public static boolean isLocationPermissionGranted() {
		// Both permissions must be held, so a user who grants only approximate location still gets
		// false.
		return ContextCompat.checkSelfPermission(LibraryInstance.getLibraryContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(LibraryInstance.getLibraryContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks if the Bluetooth Module of the device is enabled.
	 * 
	 * @return True, if it is enabled.
	 */
	public static boolean isBluetoothModuleEnabled() {
		BluetoothAdapter bluetoothAdapter = LibraryInstance.getBluetoothAdapter();
		// Requires both isEnabled and STATE_ON, so an adapter that is turning on or off counts as
		// disabled.
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled() &&  bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
	}

	/**
	 * Checks if the Location Module of the device is enabled.
	 *
	 * @return True, if it is enabled.
	 */
	public static boolean isLocationModuleEnabled() {
		LocationManager manager = (LocationManager)LibraryInstance.getLibraryContext().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked; with just the network provider on, this returns false.
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Mirrors the two registrations in onResume, keeping each unregister paired with a
		// registration from the same resume/pause cycle.
		unregisterReceiver(sensorStateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(localIntentReceiver); 
	}

	@Override
	protected void onResume() {
		super.onResume();

		// System state changes are registered on the activity context, while the app's own
		// requests go through LocalBroadcastManager with a separate filter.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		registerReceiver(sensorStateReceiver, intentFilter);

		intentFilter = new IntentFilter();
		intentFilter.addAction(REQUEST_NO_SYSTEM_FEATURE_BLE);
		intentFilter.addAction(REQUEST_BLUETOOTH_SCAN_AND_CONNECT_PERMISSION);
		intentFilter.addAction(REQUEST_LOCATION_PERMISSION);
		intentFilter.addAction(REQUEST_ENABLE_BLUETOOTH_MODULE);
		intentFilter.addAction(REQUEST_ENABLE_LOCATION_MODULE);
		LocalBroadcastManager.getInstance(this).registerReceiver(localIntentReceiver, intentFilter);
	}

	private BroadcastReceiver localIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = "";
			// Missing BLE hardware cannot be requested, so the subclass only gets the explanation
			// message.
			if ((intent.getAction()).equals(REQUEST_NO_SYSTEM_FEATURE_BLE)) {
				message = context.getResources().getString(R.string.messageNoBluetoothLECapabilities);

				bluetoothScanDisabled(message);
			}
			else if (intent.getAction().equals(REQUEST_BLUETOOTH_SCAN_AND_CONNECT_PERMISSION)) {
				if (!isBluetoothPermissionGranted()) {
					// The answer arrives in onRequestPermissionsResult under
					// PERMISSION_REQUEST_BLUETOOTH_DEVICE_SCAN_AND_CONNECT.
					ActivityCompat.requestPermissions(AcquireScanPermissionsActivity.this, new String[]{android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_REQUEST_BLUETOOTH_DEVICE_SCAN_AND_CONNECT);
				}
				else {                    
					tryToReEnableBluetoothScan();
				}
			}
			else if (intent.getAction().equals(REQUEST_LOCATION_PERMISSION)) {
				if (!isLocationPermissionGranted()) {
					ActivityCompat.requestPermissions(AcquireScanPermissionsActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
				}
				else {
					tryToReEnableBluetoothScan();
				}
			}
			else if (intent.getAction().equals(REQUEST_ENABLE_BLUETOOTH_MODULE)) {
				// Permission comes before the module: without it, this rebroadcasts the permission
				// request to this same receiver. After a grant, onRequestPermissionsResult calls
				// tryToReEnableBluetoothScan rather than resuming the enable step, so enabling
				// continues only if the subclass sends this request again.
				if (!isBluetoothPermissionGranted()) {
					Intent intentToRequestPerm = new Intent(REQUEST_BLUETOOTH_SCAN_AND_CONNECT_PERMISSION);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intentToRequestPerm);
				}
				else if (!isBluetoothModuleEnabled()) {
					Intent intentToEnableModule = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The system enable prompt reports back in onActivityResult, which re-checks
					// the adapter rather than trusting the result code.
					startActivityForResult(intentToEnableModule, PERMISSION_REQUEST_ENABLE_BLUETOOTH_MODULE);
				}
				else {
					tryToReEnableBluetoothScan();
				}
			}
			else if (intent.getAction().equals(REQUEST_ENABLE_LOCATION_MODULE)) {
				if (!isLocationPermissionGranted()) {
					Intent intentToRequestPerm = new Intent(REQUEST_LOCATION_PERMISSION);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intentToRequestPerm);
				}
				else if (!isLocationModuleEnabled()) {
					// The dialog is not cancelable and has only a positive button, so it closes
					// only by opening location settings; returning from settings lands in
					// onActivityResult under PERMISSION_REQUEST_ENABLE_GPS_MODULE.
					AlertDialog dialog = new AlertDialog.Builder(AcquireScanPermissionsActivity.this)
							.setTitle(context.getResources().getString(R.string.enableLocationDialogTitle))
							.setMessage(context.getResources().getString(R.string.enableLocationDialogMessage))
							.setCancelable(false)
							.setPositiveButton(context.getResources().getString(R.string.dialogLocationSettings), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivityForResult(intent, PERMISSION_REQUEST_ENABLE_GPS_MODULE);
								}
							})
							.create();
					dialog.show();
				}
				else {
					tryToReEnableBluetoothScan();
				}
			}
		}
	};

	private BroadcastReceiver sensorStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = "";

			// Only STATE_OFF and STATE_ON act; intermediate states and a missing extra (defaulting
			// to ERROR) match no branch and are ignored.
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED) && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
				message = context.getResources().getString(R.string.messageBluetoothModuleDisabled);

				bluetoothScanDisabled(message);
			}
			else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED) && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
				tryToReEnableBluetoothScan();
			}
			else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION) && !((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))  {
				message = context.getResources().getString(R.string.messageLocationModuleDisabled);

				bluetoothScanDisabled(message);
			}
			else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION) && ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))  {
				tryToReEnableBluetoothScan();
			}
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode is ignored and the module state is read again, so enabling Bluetooth or GPS
		// by any route before returning still counts as success.
		switch (requestCode) {
			case PERMISSION_REQUEST_ENABLE_BLUETOOTH_MODULE:
				if (isBluetoothModuleEnabled()) {
					tryToReEnableBluetoothScan();
				}
				else {
					bluetoothScanDisabled(getResources().getString(R.string.messageBluetoothModuleDisabled));
				}
				break;
			case PERMISSION_REQUEST_ENABLE_GPS_MODULE:
				if (isLocationModuleEnabled()) {
					tryToReEnableBluetoothScan();
				}
				else {
					bluetoothScanDisabled(getResources().getString(R.string.messageLocationModuleDisabled));
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults is not read; the static helpers re-check, so for location a grant of only
		// the coarse permission still yields the denied message.
		switch (requestCode) {
			case PERMISSION_REQUEST_BLUETOOTH_DEVICE_SCAN_AND_CONNECT:
				if (isBluetoothPermissionGranted()) {
					tryToReEnableBluetoothScan();
				} else {
					bluetoothScanDisabled(getResources().getString(R.string.messageBluetoothScanAndConnectPermissionDenied));
				}
				break;
			case PERMISSION_REQUEST_FINE_LOCATION:
				if (isLocationPermissionGranted()) {
					tryToReEnableBluetoothScan();
				} else {
					bluetoothScanDisabled(getResources().getString(R.string.messageLocationPermissionDenied));
				}
				break;
		}

		// The superclass is notified after this class has dispatched the result to the subclass
		// callbacks.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
