/*
 * Application subclass that stores itself in a static field on creation, so static helpers
 * anywhere can hand out the application context and look up strings and plurals, and that creates
 * the player notification channel. It also keeps a delayed timer: a start call schedules a task
 * that, after 2000 ms, marks the app as having been in the background and stops the detector,
 * unless a stop call cancels it first. The static getters return null until onCreate has run.
 */
package com.renvera.visorbox.app.android.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.renvera.visorbox.app.android.BuildConfig;
import com.renvera.visorbox.app.android.R;
import com.renvera.visorbox.detector.android.util.LibraryInstance;
import com.renvera.visorbox.detector.android.util.VBDetector;

import java.util.Timer;
import java.util.TimerTask;

public class ApplicationInstance
        extends LibraryInstance {

    /**
     * Resolves to "com.renvera.visorbox.app.android.player".
     */
    public static final String PLAYER_NOTIFICATION_CHANNEL_ID = String.format("%1$s.player", BuildConfig.APPLICATION_ID);

    /**
     * Set in onCreate; every static getter reads it.
     */
    private static ApplicationInstance applicationInstance;

    /**
     * Starts true and is set true again by the timer task; no code in this class sets it false.
     */
    public boolean wasInBackground = true;

    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Grace period in milliseconds between a start call and the background handling.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    @Override
    public void onCreate() {
        super.onCreate();

        applicationInstance = this;
        createNotificationChannel();
    }

    public static ApplicationInstance getInstance() {
        return applicationInstance;
    }

    public static Context getContext() {
        return applicationInstance;
    }

    public static String getStringResource(int id) {
        return getContext().getResources().getString(id);
    }

    public static String getPluralResource(int id, int cnt) {
        // cnt is passed both as the quantity that picks the plural form and as the format
        // argument, so the chosen string can print the count.
        return getContext().getResources().getQuantityString(id, cnt, cnt);
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // IMPORTANCE_LOW lets the player notification appear without making a sound.
            NotificationChannel notificationChannel = new NotificationChannel(PLAYER_NOTIFICATION_CHANNEL_ID, getResources().getString(R.string.playerNotificationChannelName), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(getResources().getString(R.string.playerNotificationChannelDescription));
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public void startActivityTransitionTimer() {
        // Each call replaces both fields with a new Timer and task, so a later stop cancels only
        // the pair from the latest start.
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            // Runs on the Timer's own background thread, not on the main thread.
            public void run() {
                ((ApplicationInstance) getApplicationContext()).wasInBackground = true;

                VBDetector.getInstance().stop();
            }
        };

        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        // The null checks cover a stop that comes before any start. Cancelling the Timer also ends
        // its thread, which is why each start creates a new Timer.
        if (mActivityTransitionTimerTask != null) {
            mActivityTransitionTimerTask.cancel();
        }

        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
        }
    }
}
