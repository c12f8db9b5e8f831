/*
 * Shows one audio link as a row with a title, elapsed and total time, and rewind, play/pause and
 * forward buttons, and mirrors the state of a shared AudioPlaybackService for that url. Button
 * taps go to the service as start intents. State comes back first as a snapshot read from the
 * bound service on connect, then through local broadcasts, and updateUI shows it only when the
 * reported url equals this row's url. Attaching binds, connecting registers the receiver, and
 * detaching turns off this row's playback, unbinds and unregisters.
 */
package com.renvera.visorbox.app.android.ui.link;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.session.PlaybackState;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvera.visorbox.app.android.R;
import com.renvera.visorbox.app.android.util.ApplicationInstance;
import com.renvera.visorbox.app.android.util.AudioPlaybackService;

import java.util.ArrayList;
import java.util.Locale;

public class AudioPlayerLayout
        extends LinearLayout
        implements ServiceConnection {

    /**
     * Null until onServiceConnected, and null again after a disconnect or detach; sendWindAction
     * checks it before any use.
     */
    private AudioPlaybackService audioPlaybackServiceInstance;

    private TextView labelPlaybackTime;

    /**
     * resetUI and updateUI switch its icon and content description between play and pause.
     */
    private ImageButton buttonPlayPause;

    private String label;

    /**
     * Ties this row to playback: it is sent with every play/pause tap and compared with the
     * service's current url everywhere else.
     */
    private String url;

    /**
     * Set true only in onServiceConnected. onDetachedFromWindow reads it to decide whether the
     * playing row is toggled off; it unbinds and unregisters in any case.
     */
    private boolean serviceBound;

    public AudioPlayerLayout(Context context, String label, String url) {
        super(context);

        // Both fields are set before initUi, which reads label for the title, and the click
        // listeners read them later.
        this.label = label;
        this.url = url;

        initUi(context);
    }

    private void initUi(Context context) {
        super.setOrientation(LinearLayout.VERTICAL);
        super.setGravity(Gravity.CENTER_VERTICAL);
        // Children never take focus, so focus stays on this layout as a whole, while the buttons
        // still receive touch clicks.
        super.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Passing this as root attaches the inflated children directly to this LinearLayout, so
        // rootView is this view.
        View rootView = inflate(context, R.layout.layout_link_audio, this);

        TextView labelTitle = rootView.findViewById(R.id.labelTitle);
        labelTitle.setText(label);

        labelPlaybackTime = rootView.findViewById(R.id.labelPlaybackTime);

        ImageButton buttonBackwards = rootView.findViewById(R.id.buttonBackwards);
        buttonBackwards.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendWindAction(AudioPlaybackService.REWIND_ACTION);
            }
        });

        buttonPlayPause = rootView.findViewById(R.id.buttonPlayPause);
        buttonPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPlayPauseAction();
            }
        });

        ImageButton buttonForwards = rootView.findViewById(R.id.buttonForwards);
        buttonForwards.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendWindAction(AudioPlaybackService.FORWARD_ACTION);
            }
        });
    }

    /**
     * The url and title go with every tap, so the service learns which link to act on even when it
     * holds another link or is not running yet.
     */
    private void sendPlayPauseAction() {
        Intent startIntent = new Intent(getContext(), AudioPlaybackService.class);
        startIntent.setAction(AudioPlaybackService.PLAY_PAUSE_ACTION);
        startIntent.putExtra(AudioPlaybackService.PLAY_PAUSE_ACTION_EXTRA_URL, url);
        startIntent.putExtra(AudioPlaybackService.PLAY_PAUSE_ACTION_EXTRA_TITLE, label);

        // Sent through the application context, the same one used for binding and unbinding below.
        ContextCompat.startForegroundService(ApplicationInstance.getContext(), startIntent);
    }

    private void sendWindAction(String action) {
        // Winding works only for the link the service currently holds: taps do nothing while
        // unbound, before the service is initialized, or when another url is loaded.
        if ((audioPlaybackServiceInstance != null) &&
                (audioPlaybackServiceInstance.isInitialized()) &&
                (audioPlaybackServiceInstance.getUrl().equals(url))) {
            // A duration of zero or less marks media that cannot be wound, so a toast is shown
            // instead of sending the action.
            if (audioPlaybackServiceInstance.getDuration() > 0) {
                // Only the action is sent, without a url, because the check above has already
                // confirmed the service holds this row's url.
                Intent startIntent = new Intent(getContext(), AudioPlaybackService.class);
                startIntent.setAction(action);

                ContextCompat.startForegroundService(ApplicationInstance.getContext(), startIntent);
            } else {
                Toast.makeText(getContext(), ApplicationInstance.getStringResource(R.string.messageWindingNotSupported), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // When the view is detached while its own url plays, playback is toggled off. The
        // exception is an activity that is only being recreated for a configuration change, so
        // audio keeps going across rotation.
        if (serviceBound) {
            if (audioPlaybackServiceInstance.isPlaying() && url.equals(audioPlaybackServiceInstance.getUrl())) {
                // A context that is not an AppCompatActivity never triggers the toggle.
                if ((getContext() instanceof AppCompatActivity) && !((AppCompatActivity) getContext()).isChangingConfigurations()) {
                    sendPlayPauseAction();
                }
            }
        }

        // onAttachedToWindow bound in any case, so the binding is released even when it has not
        // connected yet or the service has disconnected; a connection still pending is then not
        // delivered. Uses the same application context that bound in onAttachedToWindow. Android
        // rejects an unbind from a different context.
        ApplicationInstance.getContext().unbindService(this);

        audioPlaybackServiceInstance = null;
        serviceBound = false;

        LocalBroadcastManager.getInstance(ApplicationInstance.getContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Starts from the idle look, so a reattached row shows no stale pause icon or time until
        // the service reports its state.
        resetUI();

        Intent startIntent = new Intent(ApplicationInstance.getContext(), AudioPlaybackService.class);

        // BIND_AUTO_CREATE creates the service if needed, so the row can read its state even
        // before anything has played. The result arrives later in onServiceConnected.
        ApplicationInstance.getContext().bindService(startIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to the service's own MyBinder type to reach the service object
        // directly.
        audioPlaybackServiceInstance = ((AudioPlaybackService.MyBinder) service).getService();
        serviceBound = true;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioPlaybackService.BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED);
        intentFilter.addAction(AudioPlaybackService.BROADCAST_SHOW_MESSAGE);

        // Registered only after connecting; the unregister on detach runs in any case.
        LocalBroadcastManager.getInstance(ApplicationInstance.getContext()).registerReceiver(broadcastReceiver, intentFilter);

        // Reading the current state here covers playback that began before this row was attached,
        // which no earlier broadcast reaches.
        updateUI(audioPlaybackServiceInstance.getUrl(), audioPlaybackServiceInstance.getState(), audioPlaybackServiceInstance.getElapsed(), audioPlaybackServiceInstance.getDuration());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing serviceBound makes onDetachedFromWindow skip the isPlaying call on the now-null
        // instance.
        audioPlaybackServiceInstance = null;
        serviceBound = false;
    }

    /**
     * A single receiver object per row, created with the view, so the object registered in
     * onServiceConnected is the same one unregistered on detach.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioPlaybackService.BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED)) {
                // Missing extras fall back to STOPPED and zero times. STOPPED shows neither pause
                // nor time, so the row looks idle.
                updateUI(intent.getStringExtra(AudioPlaybackService.BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_URL),
                         intent.getIntExtra(AudioPlaybackService.BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_STATE, PlaybackState.STATE_STOPPED),
                         intent.getLongExtra(AudioPlaybackService.BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_ELAPSED, 0),
                         intent.getLongExtra(AudioPlaybackService.BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_DURATION, 0));
            } else if (intent.getAction().equals(AudioPlaybackService.BROADCAST_SHOW_MESSAGE)) {
                Toast.makeText(context, intent.getStringExtra(AudioPlaybackService.BROADCAST_SHOW_MESSAGE_EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The idle look is a play icon, a play description and no time label. GONE also removes the
     * label's space from the layout.
     */
    private void resetUI() {
        buttonPlayPause.setContentDescription(ApplicationInstance.getStringResource(R.string.buttonPlay));
        buttonPlayPause.setImageResource(R.drawable.player_play);

        labelPlaybackTime.setText(null);
        labelPlaybackTime.setVisibility(GONE);
    }

    private void updateUI(String url, int state, long elapsed, long duration) {
        // A null url on this row, or a report about another link, resets the row, so a row falls
        // back to idle when playback moves to a different url.
        if ((this.url == null) || (!this.url.equals(url))) {
            resetUI();
        } else {
            // playing, buffering and connecting show the pause button
            if ((state == PlaybackState.STATE_PLAYING) || (state == PlaybackState.STATE_BUFFERING) || (state == PlaybackState.STATE_CONNECTING)) {
                buttonPlayPause.setContentDescription(ApplicationInstance.getStringResource(R.string.buttonPause));
                buttonPlayPause.setImageResource(R.drawable.player_pause);
            } else {
                buttonPlayPause.setContentDescription(ApplicationInstance.getStringResource(R.string.buttonPlay));
                buttonPlayPause.setImageResource(R.drawable.player_play);
            }

            // paused, playing, buffering and connecting show the playback time
            if ((state == PlaybackState.STATE_PAUSED) ||
                    (state == PlaybackState.STATE_PLAYING) ||
                    (state == PlaybackState.STATE_BUFFERING) ||
                    (state == PlaybackState.STATE_CONNECTING)) {
                // The same template is filled twice: the content description gets worded times and
                // the visible text gets clock style. For example, elapsed 65,000 ms and duration
                // 3,725,000 ms display as 00:01:05 and 01:02:05.
                labelPlaybackTime.setContentDescription(String.format(ApplicationInstance.getStringResource(R.string.labelPlaybackTime), milliSecondsToReadableTimeFormat(elapsed), milliSecondsToReadableTimeFormat(duration)));
                labelPlaybackTime.setText(String.format(ApplicationInstance.getStringResource(R.string.labelPlaybackTime), milliSecondsToClockStyleTimeFormat(elapsed), milliSecondsToClockStyleTimeFormat(duration)));
                labelPlaybackTime.setVisibility(VISIBLE);
            } else {
                labelPlaybackTime.setText(null);
                labelPlaybackTime.setVisibility(GONE);
            }
        }
    }

    /**
     * Hours are not wrapped, so 90,000,000 ms gives 25:00:00; %02d only pads to two digits and
     * never cuts a longer number.
     */
    public static String milliSecondsToClockStyleTimeFormat(long duration) {
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hoursFromMillis(duration), minutesFromMillis(duration), secondsFromMillis(duration));
    }

    /**
     * Hours appear only from one full hour on, but minutes and seconds are always listed, even at
     * zero. For example, 65,000 ms yields the minute plural for 1 and the second plural for 5,
     * joined by ", ".
     */
    public static String milliSecondsToReadableTimeFormat(long duration) {
        ArrayList<String> components = new ArrayList<>();

        int hours = hoursFromMillis(duration);
        if (hours > 0) {
            components.add(ApplicationInstance.getPluralResource(R.plurals.hour, hours));
        }

        components.add(ApplicationInstance.getPluralResource(R.plurals.minute, minutesFromMillis(duration)));

        components.add(ApplicationInstance.getPluralResource(R.plurals.second, secondsFromMillis(duration)));

        return TextUtils.join(", ", components);
    }

    private static int hoursFromMillis(long duration) {
        // Counts whole hours with no modulus, so the value keeps growing past 24.
        return (int) (duration / 3600000);
    }

    private static int minutesFromMillis(long duration) {
        // Total minutes wrapped at 60: 3,725,000 ms is 62 minutes, which gives 2.
        return (int) (duration / 60000 % 60);
    }

    private static int secondsFromMillis(long duration) {
        // Total seconds wrapped at 60: 3,725,000 ms is 3,725 seconds, which gives 5.
        return (int) (duration / 1000 % 60);
    }
}
