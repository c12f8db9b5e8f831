/*
 * Runs a Bluetooth LE scan for VisorBox devices and iBeacons, and stores each box's fetched data
 * in the shared DataCache. start checks hardware, permissions and enabled modules, then starts the
 * scan, a 2-second cleanup loop on the main looper and a local receiver for finished worker
 * requests; stop undoes all three. A scan result whose name fits the vB pattern is marked in
 * range, and when the cache throws PointMissingException a get-data request is enqueued unless one
 * is running or the address is in its failure backoff. The receiver turns finished requests into
 * hardware and point JSON, keeping the header when a body read timed out.
 */
package com.renvera.visorbox.detector.android.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvera.visorbox.detector.android.cache.DataCache;
import com.renvera.visorbox.detector.android.ibeacon.IBeaconScanFilterUtils;
import com.renvera.visorbox.detector.android.point.Point;
import com.renvera.visorbox.detector.android.ui.activity.AcquireScanPermissionsActivity;
import com.renvera.visorbox.detector.android.visorbox.BoxHardware;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxCommand;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxRequest;
import com.renvera.visorbox.detector.android.visorbox.bt.worker.VisorBoxWorkManager;
import com.renvera.visorbox.detector.android.visorbox.bt.worker.VisorBoxWorker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VBDetector {
    /**
     * Lazily created single instance; volatile so the unsynchronized null check in getInstance
     * sees an object fully published by getInstanceSynchronized.
     */
    private static volatile VBDetector vbDetectorInstance;

    /**
     * True from a start that began scanning until the next stop; it guards both so the scan, the
     * cleanup loop and the receiver registration are each started and undone once.
     */
    private boolean mScanning;

    private DataCache dataCache;
    /**
     * Per-address failure counts that space out new get-data requests from scan results; an entry
     * is dropped when a request for that address succeeds.
     */
    private FailedRequestCache failedRequestCache;
    private BluetoothAdapter bluetoothAdapter;

    private Handler cleanupHandler;
    private CleanupRunnable cleanupRunnable;

    /**
     * Double-checked locking: the synchronized path runs only while no instance exists yet.
     */
    public static VBDetector getInstance() {
        if (vbDetectorInstance == null) {
            vbDetectorInstance = getInstanceSynchronized();
        }
        return vbDetectorInstance;
    }

    private static synchronized VBDetector getInstanceSynchronized() {
        if (vbDetectorInstance == null) {
            vbDetectorInstance = new VBDetector();
        }
        return vbDetectorInstance;
    }

    /**
     * Private so instances come only from getInstance; the adapter is read once here and reused by
     * start and stop.
     */
    private VBDetector() {
        mScanning = false;

        dataCache = DataCache.getInstance();
        failedRequestCache = new FailedRequestCache();

        bluetoothAdapter = LibraryInstance.getBluetoothAdapter();

        // Main-looper handler, so cleanup runs on the UI thread whatever thread calls start.
        cleanupHandler = new Handler(Looper.getMainLooper());
        cleanupRunnable = new CleanupRunnable();
    }

    /**
     * Returns whether a scan is running after the call. Prerequisites are checked in a fixed order
     * and only the first unmet one is reported, as a local broadcast naming the request; nothing
     * starts then, so the result is false unless a scan was already running. A call while scanning
     * changes nothing and returns true.
     */
    public boolean start(String iBeaconUuid, String visorBoxServiceUuidPrimary) {
        // The secondary service UUID comes from BoxHardware and is filtered only together with a
        // non-empty primary UUID.
        String visorBoxServiceUuidSecondary = BoxHardware.VISOR_BOX_SERVICE_ID.toString();

        if (!AcquireScanPermissionsActivity.isBluetoothLeHardwareAvailable()) {
            Intent intent = new Intent(AcquireScanPermissionsActivity.REQUEST_NO_SYSTEM_FEATURE_BLE);
            LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
        } else if (!AcquireScanPermissionsActivity.isBluetoothPermissionGranted()) {
            Intent intent = new Intent(AcquireScanPermissionsActivity.REQUEST_BLUETOOTH_SCAN_AND_CONNECT_PERMISSION);
            LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
        } else if (!AcquireScanPermissionsActivity.isLocationPermissionGranted()) {
            Intent intent = new Intent(AcquireScanPermissionsActivity.REQUEST_LOCATION_PERMISSION);
            LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
        } else if (!AcquireScanPermissionsActivity.isBluetoothModuleEnabled()) {
            Intent intent = new Intent(AcquireScanPermissionsActivity.REQUEST_ENABLE_BLUETOOTH_MODULE);
            LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
        } else if (!AcquireScanPermissionsActivity.isLocationModuleEnabled()) {
            Intent intent = new Intent(AcquireScanPermissionsActivity.REQUEST_ENABLE_LOCATION_MODULE);
            LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
        } else if (!mScanning) {
            // The scanner reports a device matching any one filter. Both UUID strings must parse
            // with UUID.fromString, which throws IllegalArgumentException otherwise, before
            // anything is started.
            final List<ScanFilter> filters = new ArrayList<>();

            if (!(visorBoxServiceUuidPrimary==null || visorBoxServiceUuidPrimary.isEmpty())) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(visorBoxServiceUuidPrimary))).build());
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(visorBoxServiceUuidSecondary))).build());
            }

            if (!(iBeaconUuid==null || iBeaconUuid.isEmpty())) {
                filters.add(IBeaconScanFilterUtils.getScanFilter(UUID.fromString(iBeaconUuid)));
            }

            // Low-latency mode scans continuously, giving the quickest results at the highest
            // battery cost.
            final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mLeScanCallback);
            // periodically clean up the VisorBoxes in range
            cleanupHandler.postDelayed(cleanupRunnable, 2000L);
            // Set only after startScan returns, so an exception above leaves the detector stopped
            // and start can be retried.
            mScanning = true;

            // Registered only here under !mScanning and unregistered in stop under mScanning,
            // keeping register and unregister paired.
            IntentFilter filter = new IntentFilter();
            filter.addAction(VisorBoxWorker.VISOR_BOX_REQUEST_FINISHED);
            LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).registerReceiver(localIntentReceiver, filter);
        }

        return mScanning;
    }

    /**
     * Does nothing unless start began a scan. With Bluetooth off there is no scanner, and the scan
     * has already ended with it.
     */
    public void stop() {
        if (mScanning) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }
            // Removes a pending cleanup run, which ends the self-rescheduling loop in
            // CleanupRunnable.
            cleanupHandler.removeCallbacks(cleanupRunnable);
            mScanning = false;

            LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).unregisterReceiver(localIntentReceiver);
        }
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Receives scan results; only devices whose name fits the VisorBox schema reach the cache.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        // Regular expression to identify VisorBox names
        // The name has 12 letters and starts with "vB"
        // The last 10 letters are numbers to encode the lastEdited timestamp in seconds
        private boolean matchesVisorBoxNameSchema(String deviceName) {
            // Example: "vB0000000123" passes the regex and its digits parse to 123 seconds, 123000
            // ms, so the result is true. A null name returns false.
            boolean ret = false;

            if (deviceName!=null && deviceName.matches("^vB[0-9]{10}$")) {
                try {
                    // Stripping non-digits leaves the 10 digits after "vB"; the product is only
                    // used for the non-negative check.
                    long lastEdited = Long.parseLong(deviceName.replaceAll("[^0-9]", "")) * 1000;
                    if (lastEdited>=0) {
                        ret = true;
                    }
                } catch (NumberFormatException e) {
                    // not valid encoding of timestamp inside name will return ret=false;
                }

            }

            return ret;
        }

        // Prefers the name the system holds for the device, else parses the raw advertisement
        // record; returns null if neither has a name.
        private String getDeviceName(final ScanResult result) {
            String deviceName = null;

            BluetoothDevice device = result.getDevice();
            if(device!=null && device.getName()!=null) {
                deviceName = device.getName();
            } else {
                // Fall back to reading the local name (AD type 0x08/0x09) from the scan record data.

                byte[] data = result.getScanRecord().getBytes();

                StringBuilder sb = new StringBuilder();

                int len;
                byte type;
                // Each structure is a length byte followed by that many bytes, the first being the
                // type, so the next one starts len + 1 bytes on. Example: a structure of length 2
                // at i = 0 moves i to 3. The bound data.length - 2 keeps data[i+1] inside the
                // array.
                for(int i=0; i<data.length-2; i += len + 1) {
                    len  = data[i] & 0xFF;
                    // A zero length marks the end of the used part of the record.
                    if(len==0) {
                        break;
                    }
                    // The structure's last byte is at i + len; stop when that lies outside the
                    // array.
                    if(i + len >= data.length) {
                        break;
                    }
                    if(len>1) {
                        type = data[i+1];
                        if(type==0x08 || type==0x09) {
                            // The name is the len - 1 bytes after the type byte, each cast to one
                            // char. Example: length 13 yields a 12-character name such as the vB
                            // form.
                            for (int j = 0; j < len - 1; j++) {
                                sb.append((char) data[i + 2 + j]);
                            }
                            // The first name structure wins; later ones are not read.
                            deviceName = sb.toString();
                            break;
                        }
                    }
                }
            }

            return  deviceName;
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);

            // Results lacking a device or scan record are ignored, since getDeviceName may read
            // the record.
            if (result!=null && result.getDevice()!=null && result.getScanRecord()!=null) {
                String deviceAddress = result.getDevice().getAddress();
                String deviceName = getDeviceName(result);

                // Checked for every result because the permission can be revoked while the scan
                // runs.
                if (AcquireScanPermissionsActivity.isBluetoothPermissionGranted()) {
                    if (deviceAddress!=null && matchesVisorBoxNameSchema(deviceName)) {

                        try {
                            // Updates range data for a box whose point is cached; the exception
                            // path is the only place where scan results start new requests.
                            dataCache.setVisorBoxInRange(deviceName, deviceAddress, result.getRssi());
                        } catch (DataCache.PointMissingException e) {
                            // If the point object was not found in the cache: Create a GetDataRequest (if not already done or failed before)
                            if(!VisorBoxWorkManager.isRequestInProgress(deviceAddress) && !failedRequestCache.isBlocked(deviceAddress)) {
                                // True when a header JSON is held for this address after an
                                // earlier body timeout; the third argument is then false, and the
                                // receiver expects a body-only result for it.
                                boolean headerAlreadyRead = dataCache.hasVisorBoxMustReadHeaderAndBodySeparately(deviceAddress);
                                boolean enqueuedSuccessful = VisorBoxWorkManager.enqueueGetDataRequest(deviceName, deviceAddress, !headerAlreadyRead);
                                Timber.d("enqueuedSuccessful: %1$s (headerAlreadyRead= %2$s)", enqueuedSuccessful, headerAlreadyRead);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batch results are only counted in the log, not processed.
            Timber.d("batch scan results: %1$d", results.size());
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only logged; mScanning stays true, so stop still runs its full teardown.
            Timber.e("Discovery onScanFailed: %1$d", errorCode);
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Turns the serialized request carried by VISOR_BOX_REQUEST_FINISHED into cache entries. Each
     * failing step calls visorBoxDataRequestFailed, which lengthens the address's backoff; full
     * success removes it.
     */
    private BroadcastReceiver localIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(VisorBoxWorker.VISOR_BOX_REQUEST_FINISHED)) {
                // Intents whose request cannot be rebuilt give null and are dropped.
                VisorBoxRequest visorBoxRequest = VisorBoxRequest.fromString(intent.getStringExtra(VisorBoxRequest.JSON_SERIALIZED));

                if(visorBoxRequest!=null) {
                    String visorBoxId = visorBoxRequest.getId();
                    String visorBoxAddress = visorBoxRequest.getAddress();
                    // One timestamp per finished request, stored as lastEdited in both the
                    // hardware JSON and a new header JSON.
                    long lastEdited = System.currentTimeMillis();
                    JSONObject boxHardwareObject = null;
                    JSONObject pointObject = null;

                    for(VisorBoxCommand visorBoxCommand: visorBoxRequest.getCommandList()) {
                        // the digital version goes into the hardware information
                        if(visorBoxCommand.getId()==VisorBoxCommand.ID_GET_DIGITAL_VERSION) {
                            // Created as soon as a digital-version command exists, even a failed
                            // one, which then holds only lastEdited.
                            if(boxHardwareObject==null) {
                                boxHardwareObject = createJsonObjectWithLastEditedTimestamp(lastEdited);
                            }
                            if(visorBoxCommand.getReturnCode()==VisorBoxCommand.RC_SUCCESS) {
                                try {
                                    byte[] digitalVersionBytes = visorBoxCommand.getResponse();
                                    // Only the first response byte is stored.
                                    boxHardwareObject.put("digitalVersion", digitalVersionBytes[0]);
                                } catch (JSONException e) {
                                    // ignore command data
                                }
                            }
                        }
                    }

                    // Tracks whether this request carried data worth marking the box in range.
                    boolean vbDataRequestFound = false;
                    if(boxHardwareObject!=null) {
                        // A rejected hardware object counts as a failed request and stops all
                        // further processing, including point data.
                        if(!dataCache.addBoxHardwareObject(visorBoxId, boxHardwareObject, true)) {
                            // TODO: proper error handling
                            visorBoxDataRequestFailed(visorBoxAddress);
                            return;
                        }
                        vbDataRequestFound = true;
                    }

                    VisorBoxCommand headerCommand = visorBoxRequest.getCommandFromList(VisorBoxCommand.ID_GET_HEADER);
                    VisorBoxCommand bodyCommand = visorBoxRequest.getCommandFromList(VisorBoxCommand.ID_GET_BODY);

                    // Body-only branch: the header JSON kept from an earlier timeout is taken out
                    // of the cache, and only a successful body with no header command completes
                    // it; any other combination fails the request.
                    if(dataCache.hasVisorBoxMustReadHeaderAndBodySeparately(visorBoxAddress)) {
                        JSONObject headerOnlyJson = dataCache.popVisorBoxMustReadHeaderAndBodySeparately(visorBoxAddress);
                        vbDataRequestFound = true;
                        Timber.d("onReceive: hasVisorBoxMustReadHeaderAndBodySeparately");

                        if(headerCommand==null && bodyCommand!=null && bodyCommand.getReturnCode()==VisorBoxCommand.RC_SUCCESS) {
                            try {
                                pointObject = addCommandResponseToJsonHeaderAndBody(headerOnlyJson, bodyCommand);
                            } catch (JSONException e) {
                                // TODO: proper error handling
                                visorBoxDataRequestFailed(visorBoxAddress);
                                return;
                            }

                            Timber.d("onReceive: read only body successful");
                        } else {
                            // TODO: proper error handling
                            visorBoxDataRequestFailed(visorBoxAddress);
                            return;
                        }
                    } else if(headerCommand!=null && bodyCommand!=null) { // both header and body command are in list
                        JSONObject headerOnlyJson =  createJsonObjectWithLastEditedTimestamp(lastEdited);
                        Timber.d("onReceive: header and body");

                        // A failed header fails the whole request without looking at the body.
                        if(headerCommand.getReturnCode()==VisorBoxCommand.RC_SUCCESS) {
                            try {
                                headerOnlyJson = addCommandResponseToJsonHeaderAndBody(headerOnlyJson, headerCommand);
                            } catch (JSONException e) {
                                // TODO: proper error handling
                                visorBoxDataRequestFailed(visorBoxAddress);
                                return;
                            }

                            if(bodyCommand.getReturnCode()==VisorBoxCommand.RC_SUCCESS) {
                                vbDataRequestFound = true;

                                try {
                                    pointObject = addCommandResponseToJsonHeaderAndBody(headerOnlyJson, bodyCommand);
                                } catch (JSONException e) {
                                    // TODO: proper error handling
                                    visorBoxDataRequestFailed(visorBoxAddress);
                                    return;
                                }
                            } else if(bodyCommand.getReturnCode()==VisorBoxCommand.RC_TIMEOUT) {
                                // remember the header json data and read the body later
                                Timber.d("onReceive: addVisorBoxMustReadHeaderAndBodySeparately");
                                // Returning here records no failure, so this outcome adds no
                                // backoff and a later scan result of the box can enqueue the
                                // body-only request.
                                dataCache.addVisorBoxMustReadHeaderAndBodySeparately(visorBoxAddress, headerOnlyJson);
                                return;
                            } else {
                                // TODO: proper error handling
                                visorBoxDataRequestFailed(visorBoxAddress);
                                return;
                            }
                        } else {
                            // TODO: proper error handling
                            visorBoxDataRequestFailed(visorBoxAddress);
                            return;
                        }
                    }

                    // Keys are renamed to their plural forms before storing; a JSONException there
                    // is ignored and the point is still stored.
                    if(pointObject!=null) {
                        try {
                            pointObject = renameKey(pointObject, "description", "descriptions");
                            pointObject = renameKey(pointObject, "navigation", "navigations");
                            pointObject = renameKey(pointObject, "url", "urls");
                        } catch (JSONException e) {}

                        if(!dataCache.addPointObject(visorBoxId, pointObject, true)) {
                            // TODO: proper error handling
                            visorBoxDataRequestFailed(visorBoxAddress);
                            return;
                        }
                    }

                    Timber.d("onReceive: vbDataRequestFound=%1$s", vbDataRequestFound);

                    // Marks the box in range with RSSI 0 and clears its failures; if the cache
                    // still throws PointMissingException the request counts as failed.
                    if(vbDataRequestFound) {
                        try {
                            dataCache.setVisorBoxInRange(visorBoxId, visorBoxAddress, 0);
                            failedRequestCache.remove(visorBoxAddress);
                        } catch (DataCache.PointMissingException e) {
                            // TODO: proper error handling
                            visorBoxDataRequestFailed(visorBoxAddress);
                        }
                    }
                }
            }
        }

        // Returns a fresh object whose only key is lastEdited.
        private JSONObject createJsonObjectWithLastEditedTimestamp(long timestamp) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("lastEdited", timestamp);
            } catch (JSONException e) {}

            return jsonObject;
        }

        // Decodes the response bytes with the platform default charset, trims them, parses one
        // JSON object and copies each top-level key into the target, overwriting keys it already
        // has; the target is changed in place and returned. Example: {"a":1} merged into
        // {"lastEdited":5} gives both keys. Without a response the target comes back unchanged;
        // unparsable text throws JSONException.
        private JSONObject addCommandResponseToJsonHeaderAndBody(JSONObject headerAndBodyJsonObject, VisorBoxCommand visorBoxCommand) throws JSONException {
            if(visorBoxCommand.hasResponse()) {
                JSONObject visorBoxCommandResponse = new JSONObject(new String(visorBoxCommand.getResponse()).trim());
                Iterator<String> keys = visorBoxCommandResponse.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    headerAndBodyJsonObject.put(key, visorBoxCommandResponse.get(key));
                }
            }

            return headerAndBodyJsonObject;
        }

        // Moves the value to the new key; an absent old key leaves the object unchanged. Example:
        // {"url":[…]} becomes {"urls":[…]}.
        private JSONObject renameKey(JSONObject jsonObject, String oldKey, String newKey) throws JSONException {
            if (jsonObject.has(oldKey)) {
                jsonObject.put(newKey, jsonObject.get(oldKey));
                jsonObject.remove(oldKey);
            }

            return jsonObject;
        }

        // Logs and bumps the address's failure count, so isBlocked holds back new requests for it
        // for a while.
        private void visorBoxDataRequestFailed(String visorBoxAddress) {
            Timber.e("Error: get box data for %1$s failed", visorBoxAddress);
            failedRequestCache.add(visorBoxAddress);
        }
    };

    /**
     * Re-posts itself 2000 ms after each run; stop removing the callback ends the loop.
     */
    private class CleanupRunnable implements Runnable {
        @Override
        public void run() {
            dataCache.cleanupVisorBoxesInRange();
            cleanupHandler.postDelayed(this, 2000L);
        }
    }

    /**
     * Per-address failure count and time of the last failure, used to space out retries of
     * get-data requests.
     */
    private class FailedRequestCache {
        private HashMap<String, Data> cache = new HashMap<>();

        private class Data {
            public int counter = 0;
            public long timestamp = 0;

            public Data() {}

            /**
             * Each failure raises the count and restarts the waiting period from now.
             */
            public void increment() {
                counter += 1;
                timestamp = System.currentTimeMillis();
            }
        }

        public FailedRequestCache() {}

        /**
         * The wait grows with the failure count, capped at 120 s from eight failures on. Example:
         * a third failure at time t gives counter 3 and a 10000 ms wait, so calls before t + 10000
         * return true. Addresses without an entry are never blocked.
         */
        public boolean isBlocked(String visorBoxAddress) {
            boolean blocked = false;

            Data data = cache.get(visorBoxAddress);
            if(data!=null) {
                int timeout;
                switch (data.counter) {
                    case 0:
                        timeout = 0;
                        break;
                    case 1:
                    case 2:
                        timeout = 5000; // 5s
                        break;
                    case 3:
                        timeout = 10000; // 10s
                        break;
                    case 4:
                        timeout = 15000; // 15s
                        break;
                    case 5:
                        timeout = 20000; // 20s
                        break;
                    case 6:
                        timeout = 30000; // 30s
                        break;
                    case 7:
                        timeout = 60000; // 60s
                        break;
                    default:
                        timeout = 120000; // 120s
                }

                if(System.currentTimeMillis()-data.timestamp < timeout) {
                    blocked = true;
                }
            }

            return blocked;
        }

        public void add(String visorBoxAddress) {
            // Creates the entry on the first failure so increment always has a record; the first
            // failure gives counter 1 and a 5 s wait.
            if(!cache.containsKey(visorBoxAddress)) {
                cache.put(visorBoxAddress, new Data());
            }

            cache.get(visorBoxAddress).increment();
        }

        public void remove(String visorBoxAddress) {
            if(cache.containsKey(visorBoxAddress)) {
                cache.remove(visorBoxAddress); // this will reset the failed counter for the visorbox to 0
            }
        }

        public void clear() {
            cache.clear();
        }
    }

    /**
     * Returns false if the file does not exist or cannot be read or parsed; errors are logged, not
     * thrown.
     */
    public boolean addSimulatedPointFromExternalFile(File jsonFileOnDevice) {
        boolean success = false;

        if (jsonFileOnDevice.exists()) {
            try {
                JSONObject exampleVisorBoxObject = FileUtility.readJsonObjectFromTextFile(jsonFileOnDevice);
                success = createAndAddSimulatedPoint(exampleVisorBoxObject);
            } catch (IOException | JSONException e) {
                Timber.e("Error: Could not read example VisorBox from file: %1$s", e.toString());
            }
        }

        return success;
    }

    /**
     * Same as the file variant but reads a raw resource id; read or parse errors give false.
     */
    public boolean addSimulatedPointFromResourcesFile(int resourceId) {
        boolean success = false;

        JSONObject exampleVisorBoxObject = null;
        try {
            exampleVisorBoxObject = FileUtility.readJsonObjectFromResourcesFile(resourceId);
            success = createAndAddSimulatedPoint(exampleVisorBoxObject);
        } catch (IOException | JSONException e) {
            Timber.e("Error: Could not read example VisorBox from resources: %1$s", e.toString());
        }


        return success;
    }

    /**
     * Builds a Point from the JSON, stores it, marks it in range with a fixed address and RSSI 0,
     * then asks the cache to notify. Any constructor exception or a PointMissingException gives
     * false; true comes only after every step.
     */
    private boolean createAndAddSimulatedPoint(JSONObject exampleVisorBoxObject) {
        Point point;
        try {
            point = new Point(exampleVisorBoxObject);
        } catch (Exception e) {
            return false;
        }

        dataCache.addPointObject(point);
        try {
            dataCache.setVisorBoxInRange(point.getId(), "00:00:00:00:00:00", 0);
        } catch (DataCache.PointMissingException e) {
            return false;
        }

        dataCache.requestOnCacheUpdated();

        return true;
    }



    public interface VBDetectorListener {
        void onPointInRange(Point point);
    }
}
