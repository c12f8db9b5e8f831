/*
 * Stand-in for VisorBox devices (BLE hardware that no machine here has), working through
 * Robolectric's Bluetooth shadows. It reads simulated boxes from a JSON device file, advertises each
 * box to the app's running scans every second, and answers the app's GATT connection as a box does,
 * computing every answer from what the app writes and the box's data.
 */
package com.renvera.visorbox.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renvera.visorbox.detector.android.visorbox.BoxHardware;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class VisorBoxStandIn {
    /** System property naming the device file. */
    public static final String DEVICE_FILE_PROPERTY = "visorbox.devices";

    private static final int NOTIFICATION_SIZE = 20;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** One simulated box, as the device file describes it. */
    public static class Box {
        public final String name;
        public final String address;
        public final int rssi;
        public final int digitalVersion;
        public final String header;
        public final String body;
        /** The body cannot be read in the same connection as the header (return code 1's case). */
        public final boolean bodySeparately;
        public final boolean failConnect;
        /** The device offers the box service (a false one is some other BLE device). */
        public final boolean hasService;
        /** The box reports READY once notifications are on (a false one stays silent). */
        public final boolean ready;
        /** Every write the box received, in order. */
        public final List<byte[]> received = new ArrayList<>();

        Box(JSONObject json) throws JSONException {
            name = json.getString("name");
            address = json.getString("address");
            rssi = json.getInt("rssi");
            digitalVersion = json.getInt("digitalVersion");
            header = json.getJSONObject("header").toString();
            body = json.getJSONObject("body").toString();
            bodySeparately = json.optBoolean("bodySeparately", false);
            failConnect = json.optBoolean("failConnect", false);
            hasService = json.optBoolean("hasService", true);
            ready = json.optBoolean("ready", true);
        }
    }

    public final List<Box> boxes = new ArrayList<>();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean advertising = false;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            advertiseOnce();
            handler.postDelayed(this, 1000);
        }
    };

    public VisorBoxStandIn(Context context, String deviceJson) throws JSONException {
        this.context = context;
        JSONArray array = new JSONArray(deviceJson);
        for (int i = 0; i < array.length(); i++) {
            Box box = new Box(array.getJSONObject(i));
            boxes.add(box);
            shadowOf(adapter().getRemoteDevice(box.address)).setGattConnectionInterceptor(gatt -> handler.post(() -> connect(box, gatt)));
        }
    }

    /** The boxes of the file the system property names, or of the given default file. */
    public static VisorBoxStandIn fromFile(Context context, String defaultFile) throws IOException, JSONException {
        String file = System.getProperty(DEVICE_FILE_PROPERTY, defaultFile);
        return new VisorBoxStandIn(context, new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /** Advertises every box to the running scans now and then every second. */
    public void start() {
        if (!advertising) {
            advertising = true;
            handler.post(advertise);
        }
    }

    public void stop() {
        advertising = false;
        handler.removeCallbacks(advertise);
    }

    private BluetoothAdapter adapter() {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    private void advertiseOnce() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        for (Box box : boxes) {
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(box));
            }
        }
    }

    /** Flags, the 16-bit service UUID 0xFFE0 and the complete local name, as a box advertises. */
    private ScanResult scanResult(Box box) {
        byte[] name = box.name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF}, 0, 7);
        record.write(name.length + 1);
        record.write(0x09);
        record.write(name, 0, name.length);
        BluetoothDevice device = adapter().getRemoteDevice(box.address);
        return new ScanResult(device, 0x11, BluetoothDevice.PHY_LE_1M, 0, ScanResult.SID_NOT_PRESENT,
                ScanResult.TX_POWER_NOT_PRESENT, box.rssi, 0, ScanRecord.parseFromBytes(record.toByteArray()), System.nanoTime());
    }

    private void connect(Box box, BluetoothGatt gatt) {
        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        if (box.failConnect) {
            appCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(BoxHardware.VISOR_BOX_SERVICE_ID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BoxHardware.VISOR_BOX_CHARACTERISTIC_UID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(box.hasService ? service
                : new BluetoothGattService(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"), BluetoothGattService.SERVICE_TYPE_PRIMARY)); // battery service only
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).setGattCallback(new Connection(box, gatt, appCallback));
        shadowOf(gatt).notifyConnection(box.address);
    }

    /** One connection: passes every event on to the app and answers its writes. */
    private class Connection extends BluetoothGattCallback {
        private final Box box;
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private boolean headerRead = false;

        Connection(Box box, BluetoothGatt gatt, BluetoothGattCallback app) {
            this.box = box;
            this.gatt = gatt;
            this.app = app;
        }

        /** Arrives later, as on a phone, not inside the app's disconnect call. */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        /** A box notifies only after its client configuration descriptor is set to do so. */
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            if (box.ready && CLIENT_CHARACTERISTIC_CONFIGURATION.equals(descriptor.getUuid())
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifyApp(new byte[]{0x01}); // READY once notifications are on
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            byte[] written = characteristic.getValue();
            box.received.add(written);
            answer(written);
        }

        private void answer(byte[] written) {
            switch (written[0]) {
                case 't':
                    notifyApp(new byte[]{(byte) box.digitalVersion});
                    break;
                case 'R':
                    headerRead = true;
                    notifyInChunks(box.header);
                    break;
                case 'r':
                    if (box.bodySeparately && headerRead) {
                        handler.post(() -> shadowOf(gatt).notifyDisconnection(box.address));
                    } else {
                        notifyInChunks(box.body);
                    }
                    break;
                case 'L':
                    boolean passwordOk = Arrays.equals(Arrays.copyOfRange(written, 1, written.length), BoxHardware.getPassword());
                    notifyApp(new byte[]{passwordOk ? (byte) 0x03 : (byte) 0x15});
                    break;
                default: // sound and volume commands
                    notifyApp(new byte[]{0x03});
            }
        }

        private void notifyInChunks(String json) {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            byte[] answer = Arrays.copyOf(bytes, bytes.length + 1);
            answer[bytes.length] = 0x03;
            for (int i = 0; i < answer.length; i += NOTIFICATION_SIZE) {
                notifyApp(Arrays.copyOfRange(answer, i, Math.min(answer.length, i + NOTIFICATION_SIZE)));
            }
        }

        /** Posted, in order, so each arrives after the write that asked for it has returned. */
        private void notifyApp(byte[] value) {
            handler.post(() -> {
                BluetoothGattCharacteristic characteristic = gatt.getService(BoxHardware.VISOR_BOX_SERVICE_ID)
                        .getCharacteristic(BoxHardware.VISOR_BOX_CHARACTERISTIC_UID);
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic);
            });
        }
    }
}
