/*
 * Turns headset hook presses into single, double or triple clicks and starts AudioPlaybackService
 * with play/pause, forward or rewind. Each click raises a counter and restamps lastClicked; a
 * runnable polls on the main thread until more than 500 ms pass without a click, then sends the
 * action and resets. The counter, timestamp and running flag are shared between
 * headsetButtonClicked and run().
 */
package com.renvera.visorbox.app.android.util;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

public class HeadsetHelper implements Runnable {
    private static HeadsetHelper managerInstance = null;
    private int numberOfHeadSetButtonClicks = 0;
    private long lastClicked = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps a second polling loop from being posted while one is already waiting.
     */
    private boolean handlerIsRunning = false;
    private static final int INTERVAL_IN_MILLISECONDS = 500;

    /**
     * Lazy singleton; the lock is taken only while the instance is still null.
     */
    public static HeadsetHelper getInstance(){
        if(managerInstance == null){
            managerInstance = HeadsetHelper.getInstanceSynchronized();
        }
        return managerInstance;
    }

    private static synchronized HeadsetHelper getInstanceSynchronized(){
        if(managerInstance == null){
            managerInstance = new HeadsetHelper();
        }
        return managerInstance;
    }

    private HeadsetHelper(){

    }

    public void headsetButtonClicked(){
        numberOfHeadSetButtonClicks++;
        // Every click restamps lastClicked, so each press extends the 500 ms window.
        lastClicked = System.currentTimeMillis();
        if(!handlerIsRunning){
            handler.post(this);
            handlerIsRunning = true;
        }
    }

    public void run() {
        // Clicks at 0 and 300 ms fire once the poll sees more than 500 ms since 300, so at about
        // 850 ms, with a count of 2, which means forward. Four or more clicks set no action, so
        // nothing is started, but the counter still resets.
        if(System.currentTimeMillis() - lastClicked > INTERVAL_IN_MILLISECONDS){
            Intent startServiceIntent = new Intent(ApplicationInstance.getContext(), AudioPlaybackService.class);
            switch(numberOfHeadSetButtonClicks){
                case 1:
                    startServiceIntent.setAction(AudioPlaybackService.PLAY_PAUSE_ACTION);
                    break;
                case 2:
                    startServiceIntent.setAction(AudioPlaybackService.FORWARD_ACTION);
                    break;
                case 3:
                    startServiceIntent.setAction(AudioPlaybackService.REWIND_ACTION);
                    break;
            }
            if(startServiceIntent.getAction() != null){
                ContextCompat.startForegroundService(ApplicationInstance.getContext(), startServiceIntent);
            }
            numberOfHeadSetButtonClicks = 0;
            handler.removeCallbacks(this);
            handlerIsRunning = false;
        }
        else{
            // Polls again every 50 ms until the quiet period has passed.
            handler.postDelayed(this, 50);
        }
    }
}
