/*
 * Static helpers that vibrate the device once or in a pattern through the system Vibrator, using
 * VibrationEffect from Android O on and the older vibrate calls before that. Nothing happens when
 * the vibrator service is unavailable.
 */
package com.renvera.visorbox.detector.android.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class Vibration {
    //TODO change and check values
    public static final long DURATION_SHORT = 50;
    public static final long DURATION_LONG = 250;
    public static final int INTENSITY_WEAK = 90;
    public static final int INTENSITY_DEFAULT = 128;
    public static final int INTENSITY_STRONG = 180;
    /**
     * Timings alternate off and on, starting with a delay: 0 ms wait, 100 ms on, 100 ms off, 100
     * ms on.
     */
    public static final long [] PATTERN_VISOR_BOX_FOUND = new long [] {0, 100, 100, 100};
    /**
     * A single 500 ms pulse starting at once.
     */
    public static final long [] PATTERN_ERROR = new long [] {0, 500};

    /**
     * From O on the system default amplitude is used; below O the amplitude passed on is ignored
     * by the older call.
     */
    public static void vibrateOnce(long milliseconds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrateOnce(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE);
        } else {
            vibrateOnce(milliseconds, INTENSITY_DEFAULT);
        }
    }

    public static void vibrateOnce(long milliseconds, int amplitude) {
        Context context = LibraryInstance.getLibraryContext();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // createOneShot accepts amplitudes 1 to 255 or DEFAULT_AMPLITUDE; the INTENSITY
                // constants fall in that range.
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
            } else {
                vibrator.vibrate(milliseconds);
            }
        }
    }

    public static void vibratePattern(long [] timings) {
        Context context = LibraryInstance.getLibraryContext();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator!=null) {
            // repeat index -1: play the pattern only once
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
            } else {
                vibrator.vibrate(timings, -1);
            }
        }
    }
}
