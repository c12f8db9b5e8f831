/*
 * An Application subclass that stores itself in a static field at startup, so static helpers
 * anywhere can reach the app context, string resources, connectivity and Bluetooth. Every static
 * method goes through getLibraryContext, which returns null until onCreate has run. It also
 * supplies a default WorkManager configuration.
 */
package com.renvera.visorbox.detector.android.util;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

public class LibraryInstance extends Application implements Configuration.Provider {

    private static LibraryInstance libraryInstance;


    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before TTSWrapper is first touched, so code that runs from there can already
        // use the static context.
        libraryInstance = this;
        TTSWrapper.getInstance(); // first initialization of TTSWrapper
    }


    /**
     * WorkManager is initialised on demand from this configuration.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }


    public static boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getLibraryContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network or when that network is not in the
        // CONNECTED state.
        return (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED);
    }


    public static Context getLibraryContext() {
        return libraryInstance;
    }


    public static String getStringResource(int resourceId) {
        return getLibraryContext().getResources().getString(resourceId);
    }


    public static String getPluralResource(int resourceId, int number) {
        // number is passed twice: once to pick the plural form and once as the format argument, so
        // a string containing %d shows the count.
        return getLibraryContext().getResources().getQuantityString(resourceId, number, number);
    }


    public static BluetoothAdapter getBluetoothAdapter() {

        BluetoothManager bluetoothManager = (BluetoothManager) getLibraryContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns null when the device offers no Bluetooth system service.
        if (bluetoothManager != null)
            return bluetoothManager.getAdapter();
        else
            return null;
    }
}
