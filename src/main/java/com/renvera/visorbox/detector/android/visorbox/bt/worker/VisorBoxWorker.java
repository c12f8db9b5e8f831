/*
 * Runs one serialized box request over Bluetooth LE on a WorkManager thread. It checks hardware,
 * adapter and permission, parses the request and opens a GATT connection, then spins in a loop
 * while GATT callbacks drive a state machine through the command list. The callbacks and the loop
 * share request, commandListIndex, state and wasLastAliveTimestamp. Each callback refreshes the
 * timestamp, and the loop ends when state reaches FINISHED or when 10 s pass without activity.
 * Commands are written to one characteristic and answered by its notifications, each command
 * receives a return code, and the request is broadcast locally as JSON at the end.
 */
package com.renvera.visorbox.detector.android.visorbox.bt.worker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.renvera.visorbox.detector.android.ui.activity.AcquireScanPermissionsActivity;
import com.renvera.visorbox.detector.android.util.LibraryInstance;
import com.renvera.visorbox.detector.android.visorbox.BoxHardware;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxCommand;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxRequest;
import com.renvera.visorbox.detector.android.visorbox.bt.VisorBoxResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;

import timber.log.Timber;

public class VisorBoxWorker extends Worker {

    /**
     * Action of the local broadcast sent when a request ends. Its JSON extra carries the request
     * with each command's return code and response.
     */
    public final static String VISOR_BOX_REQUEST_FINISHED = "com.renvera.visorbox.detector.android.action.visor_box_request_finished";

    /**
     * Idle limit for the wait loop, measured from the last refresh of wasLastAliveTimestamp.
     */
    private final static int TIMEOUT_IN_MILLISECONDS = 10000;

    /**
     * Counts the first attempt, so with 2 a failed connection status triggers exactly one
     * reconnect.
     */
    private final static int MAX_NUMBER_OF_TRIES = 2;

    private final static UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Stays null until doWork parses it.
     * requestFailedSoUpdateCommandReturnCodesAndSetStateToFinish does nothing while it is null.
     */
    private VisorBoxRequest request = null;

    /**
     * Index of the command currently being sent or answered. It only moves forward, so commands
     * before it keep the return codes they already received.
     */
    private int commandListIndex = 0;

    /**
     * Set once the box accepts the password. After that, commands that need authorization are sent
     * without another password write.
     */
    private boolean authorizationSuccessful = false;

    private int numberOfTries = 0;

    /**
     * Replaced on each connect or reconnect. This lets the timeout path and onStopped disconnect
     * the handle that is currently live.
     */
    private BluetoothGatt globalGatt;

    /**
     * CONNECTING waits for the box's READY notification. SENDING means a write is due. AUTHORIZING
     * waits for the password reply. RECEIVING collects a command's answer. FINISHED ends the wait
     * loop.
     */
    public enum State {
        CONNECTING,
        AUTHORIZING,
        RECEIVING,
        SENDING,
        FINISHED
    }

    /**
     * Both fields are volatile because GATT callbacks write them while the doWork loop reads them
     * on another thread.
     */
    private volatile State state = null;
    private volatile long wasLastAliveTimestamp;

    public VisorBoxWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {

        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Context libraryContext = LibraryInstance.getLibraryContext();

        // Each of these three checks asks the UI by broadcast to resolve the problem. The job then
        // ends without touching any command and without the finished broadcast.
        if (!AcquireScanPermissionsActivity.isBluetoothLeHardwareAvailable()) {
            Intent broadcastIntent = new Intent(AcquireScanPermissionsActivity.REQUEST_NO_SYSTEM_FEATURE_BLE);
            LocalBroadcastManager.getInstance(libraryContext).sendBroadcast(broadcastIntent);
            return Result.success();
        }

        if (!AcquireScanPermissionsActivity.isBluetoothModuleEnabled()) {
            Intent broadcastIntent = new Intent(AcquireScanPermissionsActivity.REQUEST_ENABLE_BLUETOOTH_MODULE);
            LocalBroadcastManager.getInstance(libraryContext).sendBroadcast(broadcastIntent);
            return Result.success();
        }

        if (!AcquireScanPermissionsActivity.isBluetoothPermissionGranted()) {
            Intent broadcastIntent = new Intent(AcquireScanPermissionsActivity.REQUEST_BLUETOOTH_SCAN_AND_CONNECT_PERMISSION);
            LocalBroadcastManager.getInstance(libraryContext).sendBroadcast(broadcastIntent);
            return Result.success();
        }

        Data inputData = getInputData();
        String jsonVisorBoxRequestSerialized = inputData.getString(VisorBoxRequest.JSON_SERIALIZED);

        // If the input can't be parsed, the job ends with no finished broadcast.
        request = VisorBoxRequest.fromString(jsonVisorBoxRequestSerialized);
        if (request == null) {
            return Result.success();
        }

        commandListIndex = 0;

        // The idle timeout is counted from here until the first callback arrives.
        wasLastAliveTimestamp = System.currentTimeMillis();

        state = State.CONNECTING; // anyway initial state

        authorizationSuccessful = false;

        Timber.d("onHandleWork: %1$s", request.toString());

        // The connection is asynchronous. Its progress arrives in gattCallback while doWork waits
        // below.
        globalGatt = connectToDevice(request.getAddress());
        // Also null when the permission is missing or the address is rejected. commandListIndex is
        // 0 here, so every command gets RC_CONNECTION_FAILED.
        if (globalGatt == null) { // error, could not connect

            for (int index = commandListIndex; index < request.getCommandList().size(); index++) {
                VisorBoxCommand visorBoxCommand = request.getCommandList().get(index);
                visorBoxCommand.updateReturnCode(VisorBoxCommand.RC_CONNECTION_FAILED);
            }

            state = State.FINISHED;
            sendVisorBoxFinishedIntent();
            return Result.success();
        }

        // wait in loop until connection is done
        while (state != State.FINISHED) {

            // Example: last activity at t = 5000 ms means this fires once the clock passes 15000
            // ms. The remaining commands get RC_CONNECTION_FAILED if READY never came, otherwise
            // RC_TIMEOUT, and FINISHED makes this the last pass of the loop.
            if ((wasLastAliveTimestamp + TIMEOUT_IN_MILLISECONDS) < System.currentTimeMillis()) {

                Timber.d("timeout");

                requestFailedSoUpdateCommandReturnCodesAndSetStateToFinish();

                if (globalGatt != null) {

                    // A one-second pause separates disconnect and close.
                    globalGatt.disconnect();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // not important
                    }

                    globalGatt.close();
                }
            }
        }

        Timber.d("Done: %1$s", request.toString());

        sendVisorBoxFinishedIntent();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // not important
        }

        return Result.success();
    }

    @Override
    public void onStopped() {

        super.onStopped();
        Timber.d("onStopped: %1$s", state);
        // Setting FINISHED here also makes the doWork loop exit. Remaining commands get a failure
        // code unless the request had already finished.
        requestFailedSoUpdateCommandReturnCodesAndSetStateToFinish();
        // The loop then ends without disconnecting, so the connection is released here.
        if (globalGatt != null) {
            globalGatt.disconnect();
            globalGatt.close();
        }
    }

    /**
     * Returns null when the permission is missing or the address is rejected. Otherwise it returns
     * a handle whose events go to gattCallback, using direct connect (autoConnect false) over LE
     * transport.
     */
    private BluetoothGatt connectToDevice(String address)
    {
        BluetoothGatt gatt = null;

        if (AcquireScanPermissionsActivity.isBluetoothPermissionGranted()) {
            try {
                gatt = LibraryInstance.getBluetoothAdapter().getRemoteDevice(address).connectGatt(LibraryInstance.getLibraryContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } catch (IllegalArgumentException e) {
                // throws errors if an invalid MAC address is provided
            }
        }

        return gatt;
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Timber.d("onConnectionStateChange: status: %1$d, newState: %2$d, numberOfTries: %3$d", status, newState, numberOfTries);
            // Any connection event, failed or not, counts as activity for the idle timeout.
            wasLastAliveTimestamp = System.currentTimeMillis();

            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    Timber.d("Connected successfully");

                    // register this globally for disconnect from long running timeout task
                    globalGatt = gatt;

                    try {
                        // Pauses half a second after connecting, then posts service discovery to
                        // the main looper instead of calling it from this callback thread.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // not important
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Timber.d("discover in main looper");
                            globalGatt.discoverServices();
                        }
                    });

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    Timber.d("Disconnected successfully");
                    gatt.close();

                    // A disconnect that arrives before FINISHED means the link dropped
                    // mid-request. Remaining commands then get a failure code.
                    if (state != State.FINISHED) { // error, not clean disconnect
                        requestFailedSoUpdateCommandReturnCodesAndSetStateToFinish();
                    }
                }

            } else {       // error, already disconnected

                gatt.close();

                // Closes the failed handle. While tries remain, it waits one second and reconnects
                // from this callback. After the last try nothing more happens here, and the wait
                // loop's timeout finishes the request.
                numberOfTries++;
                if (numberOfTries < MAX_NUMBER_OF_TRIES) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // not important
                    }
                    Timber.d("next try: %1$d", numberOfTries);
                    globalGatt = connectToDevice(request.getAddress());
                 }
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            wasLastAliveTimestamp = System.currentTimeMillis();

            if (status == BluetoothGatt.GATT_SUCCESS) {

                BluetoothGattService bluetoothGattService = gatt.getService(BoxHardware.VISOR_BOX_SERVICE_ID);

                // A device without the box service has no characteristic either.
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService != null ? bluetoothGattService.getCharacteristic(BoxHardware.VISOR_BOX_CHARACTERISTIC_UID) : null;

                if (bluetoothGattCharacteristic != null) {

                    // Enabling notifications sends no command yet. The first command write happens
                    // in onCharacteristicChanged when the box reports READY.
                    gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
                    // The box itself notifies only once its client configuration descriptor says so.
                    BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                    Timber.d("characteristic notifications enabled");

                } else {
                    Timber.e("characteristic not available");
                    gatt.disconnect();
                    requestFailedSoUpdateCommandReturnCodesAndSetStateToFinish();  // error, mark as done
                }
            } else {

                // A failed discovery ends the request the same way as a missing characteristic.
                gatt.disconnect();
                requestFailedSoUpdateCommandReturnCodesAndSetStateToFinish();  // error, mark as done
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Timber.d("onCharacteristicRead");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Notifications from any other characteristic are ignored entirely and do not count as
            // activity.
            if (BoxHardware.VISOR_BOX_CHARACTERISTIC_UID.equals(characteristic.getUuid())) {

                wasLastAliveTimestamp = System.currentTimeMillis();

                // Fetched before the state blocks run, and reassigned wherever they advance the
                // index, so the SENDING block at the end writes the right command.
                VisorBoxCommand visorBoxCommand = request.getCommandList().get(commandListIndex);
                byte[] response = characteristic.getValue();

                // The if-blocks below run in sequence on the same notification. A state set by one
                // block is acted on by the later ones in this call: READY moves the state to
                // SENDING, and the SENDING block then writes the first command immediately.
                if ((state == State.CONNECTING) && (VisorBoxResponse.fromBytes(response) == VisorBoxResponse.READY)) {

                    Timber.d("0x01 found");

                    // received when connection has been established and complete for sending
                    state = State.SENDING;
                }

                // The password write leaves commandListIndex unchanged. On acceptance, the same
                // command is then sent by the SENDING block below.
                if (state == State.AUTHORIZING) {
                    if (VisorBoxResponse.fromBytes(response) == VisorBoxResponse.TERMINATED) {

                        Timber.d("password ok");
                        authorizationSuccessful = true;
                        state = State.SENDING;  // ready for sending the command

                    } else {

                        // password not correct!
                        visorBoxCommand.updateReturnCode(VisorBoxCommand.RC_WRONG_PASSWORD);

                        // A rejected password gives the command RC_WRONG_PASSWORD, and the next
                        // command is attempted. authorizationSuccessful stays false, so a later
                        // command that needs authorization sends the password again.
                        if (commandListIndex < (request.getCommandList().size() - 1)) {

                            visorBoxCommand = request.getCommandList().get(++commandListIndex);

                            state = State.SENDING; // ready for sending the command
                        } else {

                            gatt.disconnect();
                            state = State.FINISHED;  // error, mark as done
                        }
                    }
                }

                // Every notification in this state is appended to the current command's response
                // before it is classified.
                if (state == State.RECEIVING) {

                    visorBoxCommand.appendResponse(response);
                    wasLastAliveTimestamp = System.currentTimeMillis();

                    // The version reply is stored as exactly one byte. A one-byte notification {5}
                    // is kept as {5}, while anything longer, shorter or null becomes {0}.
                    if (visorBoxCommand.getId() == VisorBoxCommand.ID_GET_DIGITAL_VERSION) {
                        // try to handle this exceptional response to ID_GET_DIGITAL_VERSION separately
                        visorBoxCommand.clearResponse();
                        if ((response != null) && (response.length == 1)) {

                            byte[] versionResponse = new byte[1];
                            versionResponse[0] = response[response.length - 1];
                            visorBoxCommand.appendResponse(versionResponse);
                        } else {
                            byte[] versionResponse = new byte[1];
                            versionResponse[0] = 0;
                            visorBoxCommand.appendResponse(versionResponse);
                        }

                        Timber.d("Single byte response for ID_GET_DIGITAL_VERSION: %1$d", visorBoxCommand.getResponse()[0]);

                        // at this point we take for granted that it was success
                        visorBoxCommand.updateReturnCode(VisorBoxCommand.RC_SUCCESS);

                        // Advances to the next command and leaves it for the SENDING block. After
                        // the last command it disconnects and sets FINISHED, which ends the wait
                        // loop.
                        if (commandListIndex < (request.getCommandList().size() - 1)) {

                            visorBoxCommand = request.getCommandList().get(++commandListIndex);

                            state = State.SENDING; // ready for sending the command
                        } else {

                            gatt.disconnect();
                            state = State.FINISHED;  // all commands done
                        }
                    } else {               // standard processing

                        // TERMINATED completes the command with RC_SUCCESS. SENDING_IN_PROGRESS asks
                        // for the next extra-data chunk. Any other notification is only
                        // accumulated, and the next one is awaited.
                        if (VisorBoxResponse.fromBytes(response) == VisorBoxResponse.TERMINATED) {

                            // at this point we take for granted that it was success

                            Timber.d("byte 03 found - result: %1$s", new String(visorBoxCommand.getResponse()));
                            visorBoxCommand.updateReturnCode(VisorBoxCommand.RC_SUCCESS);

                            if (commandListIndex < (request.getCommandList().size() - 1)) {

                                visorBoxCommand = request.getCommandList().get(++commandListIndex);
                                state = State.SENDING; // ready for sending the command
                            } else {

                                gatt.disconnect();
                                state = State.FINISHED;  // all commands done
                            }
                        } else if (VisorBoxResponse.fromBytes(response) == VisorBoxResponse.SENDING_IN_PROGRESS) {

                            Timber.d("byte 0d or 17 found");
                            state = State.SENDING;  // further data pending

                        }
                    }
                }

                // Builds one write: the password packet when authorization is still pending,
                // otherwise the command bytes. The control code is included only when the command
                // has no extra data or is at its first chunk, followed by the next extra-data
                // chunk if one remains.
                if (state == State.SENDING) {

                    ByteArrayOutputStream serialTransmitBuffer = new ByteArrayOutputStream();

                    if (!authorizationSuccessful && visorBoxCommand.isAuthorizationRequired()) {

                        // first authorization
                        try {
                            serialTransmitBuffer.write(new byte[]{76}); // authorization control code
                            serialTransmitBuffer.write(BoxHardware.getPassword());
                        } catch (IOException e) {
                            // no operation, no fail
                        }
                        // The command itself is not sent in this write. It follows after the box
                        // answers the password.
                        state = State.AUTHORIZING;
                    } else {

                        // command execution
                        if ((visorBoxCommand.getExtraData() == null) || visorBoxCommand.isAtFirstChunkOfExtraData()) {
                            try {
                                serialTransmitBuffer.write(visorBoxCommand.getControlCode());
                            } catch (IOException e) {
                                // no operation, no fail
                            }
                        }

                        if (visorBoxCommand.hasNextChunkOfExtraData()) {
                            try {
                                serialTransmitBuffer.write(visorBoxCommand.getNextChunkOfExtraData());
                            } catch (IOException e) {
                                // no operation, no fail
                            }
                        }
                        // Set before the write, so the reply notification is routed to the
                        // RECEIVING block.
                        state = State.RECEIVING; // next expected state when a response is passed in
                    }

                    // If the service is missing, nothing is written even though the state has
                    // already moved on. The idle timeout then ends the request.
                    if (gatt.getService(BoxHardware.VISOR_BOX_SERVICE_ID) != null) {

                        // send command for command execution:
                        BluetoothGattCharacteristic bluetoothGattCharacteristic = gatt.getService(BoxHardware.VISOR_BOX_SERVICE_ID).getCharacteristic(BoxHardware.VISOR_BOX_CHARACTERISTIC_UID);
                        bluetoothGattCharacteristic.setValue(serialTransmitBuffer.toByteArray());
                        gatt.writeCharacteristic(bluetoothGattCharacteristic);
                        if (state == State.AUTHORIZING) {
                            // the buffer holds the password, so it is not logged
                            Timber.d("Sending: authorization");
                        } else {
                            logByteArray(serialTransmitBuffer.toByteArray(), "Sending: ");
                        }
                    }
                }
            }
        }

        // Logs the bytes both as text and as hex. Example: {0x41, 0x0A} gives the hex part "41 0a
        // ".
        private void logByteArray(byte[] byteArray, String prefix) {

            StringBuilder stringBuilderHexVersion = new StringBuilder();
            for (byte b : byteArray) {
                stringBuilderHexVersion.append(String.format("%02x ", b & 0xFF));
            }
            Timber.d("%1$s: %2$s  (%3$s)", prefix, new String(byteArray), stringBuilderHexVersion.toString());
        }
    };

    /**
     * Marks every command from commandListIndex on: RC_CONNECTION_FAILED while still CONNECTING,
     * RC_TIMEOUT otherwise. It does nothing once FINISHED, so codes from a completed run are kept.
     */
    private void requestFailedSoUpdateCommandReturnCodesAndSetStateToFinish() {

        // The FINISHED check makes repeated calls harmless, so timeout, disconnect and onStopped
        // can all reach this method.
        if ((request != null) && (state != State.FINISHED)) {

            Timber.d("requestFailedSoUpdateCommandReturnCodesAndSetStateToFinish");

            for (int index = commandListIndex; index < request.getCommandList().size(); index++) {

                VisorBoxCommand visorBoxCommand = request.getCommandList().get(index);
                if (state == State.CONNECTING) {
                    visorBoxCommand.updateReturnCode(VisorBoxCommand.RC_CONNECTION_FAILED);
                } else {
                    visorBoxCommand.updateReturnCode(VisorBoxCommand.RC_TIMEOUT); // communication error
                }
            }

            state = State.FINISHED;
        }
    }

    /**
     * The extra holds the request's JSON, or "{}" when the request is null or can't be serialized.
     */
    private void sendVisorBoxFinishedIntent() {

        Intent intent = new Intent(VISOR_BOX_REQUEST_FINISHED);
        try {
            intent.putExtra(VisorBoxRequest.JSON_SERIALIZED, request.toJson().toString());
        } catch (JSONException | NullPointerException e) {
            intent.putExtra(VisorBoxRequest.JSON_SERIALIZED, "{}");
        }

        LocalBroadcastManager.getInstance(LibraryInstance.getLibraryContext()).sendBroadcast(intent);
    }
}
