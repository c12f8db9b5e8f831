/*
 * Static helpers for Robolectric tests. setUp puts the phone's Bluetooth, location and permission
 * state in place through shadows, and run and runUntil make simulated time pass. Time moves in
 * slices of at most 100 ms on the main looper, with a real 10 ms sleep after each slice so that
 * background threads can progress.
 */
package com.renvera.visorbox.app.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

/** The phone's state in Robolectric, and the passing of its time. */
public final class Phone {
    private Phone() {
    }

    public static void setUp(Application app, boolean bluetoothLe, boolean bluetoothOn, boolean gpsOn, boolean permissionsGranted) {
        // Both Bluetooth features follow the one flag.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, bluetoothLe);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(bluetoothOn);
        // The enabled flag and the adapter state are set together so that both readings agree.
        shadowOf(adapter).setState(bluetoothOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(gpsOn);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // All four permissions are granted or denied together.
        if (permissionsGranted) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
        }
    }

    /** Lets time pass until the condition holds, for five real seconds at most. */
    public static void runUntil(java.util.function.BooleanSupplier condition) {
        // Each round is run(100) plus this 10 ms sleep, about 20 ms real, so 250 rounds give the
        // five seconds. The method returns quietly if the condition never holds, leaving the check
        // to the caller.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            run(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets the given simulated time pass on the main looper, giving background threads real time too. */
    public static void run(long millis) {
        // For example, run(250) idles 100, 100 and then 50 ms. The final idle then runs any tasks
        // that are already due.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
