/*
 * Plays one audio stream URL at a time in a foreground service. Commands arrive as intents from
 * notification buttons, headset clicks or other callers, and are routed through the MediaSession's
 * transport controls into a session callback that switches on mState. initMediaPlayer moves the
 * service from STOPPED to CONNECTING, onPrepared and onSeekComplete call play(), pause() sets
 * PAUSED, and destroyService releases everything and returns to STOPPED. While playing, run() is
 * reposted on the main-thread handler every second to broadcast the URL, state, elapsed time and
 * duration locally. Audio focus, a Wi-Fi lock and a partial wake lock are held around playback,
 * and focus loss or a noisy-audio event pauses it.
 */
package com.renvera.visorbox.app.android.util;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvera.visorbox.app.android.R;
import com.renvera.visorbox.detector.android.util.Vibration;

import timber.log.Timber;

/**
 * The one instance serves as the MediaPlayer listener, the audio focus listener and the Runnable
 * posted for progress ticks, so all of them read and write the same mState and mediaPlayer.
 */
public class AudioPlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener, Runnable {
    private AudioManager mAudioManager;
    private WifiManager.WifiLock mWifiLock;
    /**
     * url and title are set together when a PLAY_PAUSE intent brings a new URL and are cleared
     * together in destroyService; getServiceNotification uses url == null to pick the "no stream"
     * notification.
     */
    private String url = null, title = null;
    private MediaSession mediaSession;
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    /**
     * Holds PlaybackState constants; in every state other than STOPPED, mediaPlayer is non-null,
     * which getElapsed, getDuration and the skip handlers rely on.
     */
    private int mState = PlaybackState.STATE_STOPPED;
    private Handler playbackHandler;
    private NotificationManager notificationManager;
    /**
     * Set by initMediaPlayer and pause(), so the next successful play() reposts the notification
     * with the pause button and then clears the flag.
     */
    private boolean mustUpdateNotification = false;
    /**
     * The same id is passed to startForeground, notify and cancel, so they all address one
     * notification.
     */
    private static final int AUDIO_PLAYBACK_SERVICE_ID = 31229;
    public static final String BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_STATE = "audio_playback_state_changed.state";
    public static final String BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_URL = "audio_playback_state_changed.url";
    public static final String BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_ELAPSED = "audio_playback_state_changed.elapsed";
    public static final String BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_DURATION = "audio_playback_state_changed.duration";
    public static final String BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED = "com.renvera.visorbox.app.android.broadcast.audio_playback_state_changed";
    public static final String BROADCAST_SHOW_MESSAGE = "com.renvera.visorbox.app.android.broadcast.show_message";
    public static final String BROADCAST_SHOW_MESSAGE_EXTRA_MESSAGE = "message";
    public static final String PLAY_PAUSE_ACTION_EXTRA_URL = "play_pause.url";
    public static final String PLAY_PAUSE_ACTION_EXTRA_TITLE = "play_pause.title";
    public static final String PLAY_PAUSE_ACTION = "action.playpause";
    public static final String REWIND_ACTION = "action.rewind";
    public static final String FORWARD_ACTION = "action.forward";
    public static final String STOP_ACTION = "action.stop";
    /**
     * 20000 ms is a 20 second jump back; forward uses the same step.
     */
    private static final int REWIND_MILLISECONDS = 20000;
    private static final int FORWARD_MILLISECONDS = 20000;
    /**
     * Returned from every onBind; MyBinder hands bound clients this service instance directly.
     */
    private IBinder mBinder = new AudioPlaybackService.MyBinder();
    /**
     * Guards mPlaybackDelayed and mResumeOnFocusGain, which both tryToGetAudioFocus and
     * onAudioFocusChange write.
     */
    private final Object mFocusLock = new Object();
    /**
     * Set when a focus request answers DELAYED, so that a later AUDIOFOCUS_GAIN starts playback.
     */
    private boolean mPlaybackDelayed = false;
    /**
     * Set on a transient focus loss, so that the matching AUDIOFOCUS_GAIN resumes the player.
     */
    private boolean mResumeOnFocusGain = false;

    public class MyBinder extends Binder {
        public AudioPlaybackService getService() {
            return AudioPlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Progress ticks are posted on the main looper, the same thread that handles service
        // commands and player callbacks.
        playbackHandler = new Handler(Looper.getMainLooper());
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Service.NOTIFICATION_SERVICE);

        // Create the Wifi lock (this does not acquire the lock, this just creates it)
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        mediaSession = new MediaSession(this, "PlayerService");
        // Flags are only applied below Android O.
        setMediaSessionFlags();

        // Receives the transport-control calls made through mediaController as well as media
        // button events. Every handler switches on mState, and STOPPED always ends in
        // showNotificationAndDestroyServiceImmediately.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only ACTION_DOWN is counted by HeadsetHelper, but both down and up are consumed
                // by returning true, so the session's default button handling never sees the hook
                // key.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK){
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        HeadsetHelper.getInstance().headsetButtonClicked();
                    }
                    return true;
                }
                return super.onMediaButtonEvent(intent);
            }

            @Override
            public void onPlay() {
                super.onPlay();
                Timber.d("onPlay");

                // tryToGetAudioFocus() will be gotten in play()
                switch(mState){
                    case PlaybackState.STATE_PAUSED:
                        play();
                        break;
                    case PlaybackState.STATE_STOPPED:
                        showNotificationAndDestroyServiceImmediately();
                        break;
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                Timber.d("onPause");
                switch(mState){
                    case PlaybackState.STATE_PLAYING:
                    case PlaybackState.STATE_BUFFERING:
                    case PlaybackState.STATE_CONNECTING:
                        // Focus is released here because pause() itself does not touch audio
                        // focus. A pause while CONNECTING sets PAUSED, so onPrepared will not
                        // start playback.
                        giveUpAudioFocus();
                        pause();
                        break;
                    case PlaybackState.STATE_STOPPED:
                        showNotificationAndDestroyServiceImmediately();
                        break;
                }
            }

            @Override
            public void onStop() {
                super.onStop();
                Timber.d("onStop");
                switch(mState){
                    case PlaybackState.STATE_STOPPED:
                        showNotificationAndDestroyServiceImmediately();
                        break;
                    // destroyService already releases focus and the player for PAUSED. The playing
                    // states first go through giveUpAudioFocus and pause() here.
                    case PlaybackState.STATE_PAUSED:
                        destroyService();
                        break;
                    case PlaybackState.STATE_PLAYING:
                    case PlaybackState.STATE_BUFFERING:
                    case PlaybackState.STATE_CONNECTING:
                        giveUpAudioFocus();
                        pause();
                        destroyService();
                        break;
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                // tryToGetAudioFocus() will be gotten in play()
                switch(mState){
                    case PlaybackState.STATE_PLAYING:
                    case PlaybackState.STATE_PAUSED:
                    case PlaybackState.STATE_BUFFERING:
                    case PlaybackState.STATE_CONNECTING:
                        // A duration of 0 or less (unknown, as with a live stream) disables
                        // seeking. For example, at position 15000 the seek goes to 0, and at 50000
                        // it goes to 30000. The finished seek calls onSeekComplete, which calls
                        // play(), so rewinding while paused resumes playback.
                        if(getDuration() > 0){
                            if(mediaPlayer.getCurrentPosition() > REWIND_MILLISECONDS){
                                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - REWIND_MILLISECONDS);
                            }
                            else{
                                mediaPlayer.seekTo(0);
                            }
                        }
                        break;
                    case PlaybackState.STATE_STOPPED:
                        showNotificationAndDestroyServiceImmediately();
                        break;
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                // tryToGetAudioFocus() will be gotten in play()
                switch(mState){
                    case PlaybackState.STATE_PLAYING:
                    case PlaybackState.STATE_PAUSED:
                    case PlaybackState.STATE_BUFFERING:
                    case PlaybackState.STATE_CONNECTING:
                        // Skips only when more than 20 s remain. With a duration of 100000 and a
                        // position of 70000, 30000 remain, so the seek goes to 90000; at 85000
                        // only 15000 remain and nothing happens.
                        if(getDuration() > 0 && getDuration() - mediaPlayer.getCurrentPosition() > FORWARD_MILLISECONDS){
                            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + FORWARD_MILLISECONDS);
                        }
                        break;
                    case PlaybackState.STATE_STOPPED:
                        showNotificationAndDestroyServiceImmediately();
                        break;
                }
            }
        });

        // A controller on the service's own session token, so onStartCommand, focus changes and
        // the noisy receiver all reach the same state-checked callback.
        mediaController = new MediaController(getApplicationContext(), mediaSession.getSessionToken());
        // Registered for the service's whole lifetime and unregistered in onDestroy.
        registerReceiver(myNoisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action, or a null intent as delivered on a START_STICKY restart, is
        // ignored.
        if(intent != null && intent.getAction() != null){
            Timber.d("onStartCommand: %1$s", intent.getAction());
            if(intent.getAction().equals(PLAY_PAUSE_ACTION)){
                String newUrl = intent.getStringExtra(PLAY_PAUSE_ACTION_EXTRA_URL);
                // A toggle with no URL while nothing is loaded has nothing to play.
                if(newUrl == null && mState == PlaybackState.STATE_STOPPED){
                    showNotificationAndDestroyServiceImmediately();
                    return START_STICKY;
                }
                // A different URL replaces the current stream. destroyService resets mState to
                // STOPPED and clears url and title, so the switch below takes the STOPPED branch
                // and starts the new stream. The same URL, or no URL, just toggles the current
                // stream.
                if(newUrl != null && !newUrl.equals(url)){
                    if(mState == PlaybackState.STATE_PLAYING || mState == PlaybackState.STATE_PAUSED || mState == PlaybackState.STATE_BUFFERING || mState == PlaybackState.STATE_CONNECTING){
                        destroyService();
                    }
                    String newTitle = intent.getStringExtra(PLAY_PAUSE_ACTION_EXTRA_TITLE);
                    if(newTitle == null){
                        newTitle = AudioPlaybackService.this.getResources().getString(R.string.noTitle);
                    }
                    url = newUrl;
                    title = newTitle;
                }

                // Toggles: STOPPED starts a new player, PAUSED resumes, and the playing states
                // pause, all through the session callback.
                switch(mState){
                    case PlaybackState.STATE_STOPPED:
                        initMediaPlayer();
                        break;
                    case PlaybackState.STATE_PAUSED:
                        mediaController.getTransportControls().play();
                        break;
                    case PlaybackState.STATE_PLAYING:
                    case PlaybackState.STATE_BUFFERING:
                    case PlaybackState.STATE_CONNECTING:
                        mediaController.getTransportControls().pause();
                        break;
                }
            }
            else if(intent.getAction().equals(REWIND_ACTION)){
                mediaController.getTransportControls().skipToPrevious();
            }
            else if(intent.getAction().equals(FORWARD_ACTION)){
                mediaController.getTransportControls().skipToNext();
            }
            else if(intent.getAction().equals(STOP_ACTION)){
                mediaController.getTransportControls().stop();
            }
        }
        return START_STICKY;
    }

    private void startForegroundService(){
        // Type 0 means no declared type before Android R; from R on, the media playback type is
        // declared.
        int type = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        }
        Timber.d("startForegroundService: type=%1$d", type);
        try{
            ServiceCompat.startForeground(AudioPlaybackService.this, AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification(), type);
        }
        catch (Exception e){
            // When the system refuses the foreground start, which is possible from Android S on,
            // the service is torn down rather than left running without a notification.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                if(e instanceof ForegroundServiceStartNotAllowedException){
                    Timber.e("ForegroundServiceStartNotAllowedException");
                    destroyService();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // destroyService runs before the session is released because it still calls
        // mediaSession.isActive and setActive.
        super.onDestroy();
        destroyService();
        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so a repeated teardown does not crash.
            unregisterReceiver(myNoisyAudioStreamReceiver);
        }
        catch(IllegalArgumentException ignored){}
        mediaSession.release();
    }

    private void showNotificationAndDestroyServiceImmediately(){
        startForegroundService();
        destroyService();
    }

    private void destroyService(){
        // Releases the player only in states where one exists. STOPPED skips straight to the reset
        // below.
        switch(mState){
            case PlaybackState.STATE_PLAYING:
            case PlaybackState.STATE_BUFFERING:
            case PlaybackState.STATE_CONNECTING:
                // pause() first, so progress ticks stop and the Wi-Fi lock is released before the
                // player goes away.
                pause();
                giveUpAudioFocus();
                mediaPlayer.release();
                mediaPlayer = null;
                break;
            case PlaybackState.STATE_PAUSED:
                giveUpAudioFocus();
                mediaPlayer.release();
                mediaPlayer = null;
                break;
        }
        mState = PlaybackState.STATE_STOPPED;
        // Broadcast before url is cleared, so receivers learn which stream stopped. mState is
        // already STOPPED here, so elapsed and duration go out as 0.
        sendAudioPlaybackStateChangedBroadcast();
        url = null;
        title = null;

        if(mediaSession.isActive()){
            mediaSession.setActive(false);
        }

        // The notification is cancelled explicitly before leaving the foreground, and stopSelf
        // ends the started service.
        notificationManager.cancel(AUDIO_PLAYBACK_SERVICE_ID);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    public String getUrl(){
        return url;
    }

    public String getTitle(){
        return title;
    }

    public int getState(){
        return mState;
    }

    public long getElapsed(){
        // Returns 0 when stopped. In the other states, the position comes from the player, which
        // exists in those states.
        if(mState == PlaybackState.STATE_PAUSED || mState == PlaybackState.STATE_BUFFERING || mState == PlaybackState.STATE_PLAYING || mState == PlaybackState.STATE_CONNECTING){
            return mediaPlayer.getCurrentPosition();
        }
        else{
            return 0;
        }
    }

    public long getDuration(){
        // Passes the player's value through unchanged, so it can be -1 when the stream length is
        // unknown. Callers test for > 0.
        if(mState == PlaybackState.STATE_PAUSED || mState == PlaybackState.STATE_BUFFERING || mState == PlaybackState.STATE_PLAYING || mState == PlaybackState.STATE_CONNECTING){
            return mediaPlayer.getDuration();
        }
        else{
            return 0;
        }
    }

    public boolean isInitialized(){
        return mState != PlaybackState.STATE_STOPPED;
    }

    public boolean isPlaying(){
        return mState == PlaybackState.STATE_BUFFERING ||
                mState == PlaybackState.STATE_CONNECTING ||
                mState == PlaybackState.STATE_PLAYING;
    }

    /**
     * Discards any old player first, with its listeners cleared so that late callbacks from it
     * cannot reach this service. It then builds a new player with speech attributes and a partial
     * wake lock. prepareAsync returns at once, and onPrepared later calls play().
     */
    private void initMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnCompletionListener(null);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);

        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        }
        catch (Exception ex) {
            Timber.e("initMediaPlayer error: %1$s", ex.toString());
            sendShowMessageBroadcast(getResources().getString(R.string.messageStartAudioStreamFailed));
            destroyService();
            return;
        }
        // Set only after prepareAsync succeeded. The player was created on the main thread, so
        // onPrepared arrives later on the main looper and sees CONNECTING.
        mState = PlaybackState.STATE_CONNECTING;
        mustUpdateNotification = true;
        // Goes to the foreground while still connecting, so the notification is visible before any
        // audio plays.
        startForegroundService();
    }

    private void play(){
        // Without granted focus nothing changes. A DELAYED answer leaves mPlaybackDelayed set for
        // onAudioFocusChange to act on.
        if(tryToGetAudioFocus()){
            mState = PlaybackState.STATE_PLAYING;
            // First progress tick comes after 500 ms, then run() repeats every 1000 ms until
            // pause() removes it. A play() while already playing, as after a seek, restarts the
            // ticks and keeps the one hold on the lock that pause() releases.
            playbackHandler.removeCallbacks(this);
            playbackHandler.postDelayed(this,500);
            if (!mWifiLock.isHeld()) mWifiLock.acquire();
            mediaPlayer.start();
            // While playing, the session advertises pause rather than play; pause() builds the
            // mirror set.
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setActions(
                            PlaybackState.ACTION_PAUSE |
                                    PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT |
                                    PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(
                            mState,
                            mediaPlayer.getCurrentPosition(),
                            1.0f, // playback speed
                            SystemClock.elapsedRealtime())
                    .build());

            // Activating the session lets it receive media buttons and transport controls.
            // destroyService deactivates it.
            if(!mediaSession.isActive()){
                mediaSession.setActive(true);
            }

            if (mustUpdateNotification) {
                notificationManager.notify(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());
                mustUpdateNotification = false;
            }
        }
    }

    /**
     * Focus is not released here; callers that stop for good call giveUpAudioFocus themselves.
     */
    private void pause(){
        mustUpdateNotification = true;
        mState = PlaybackState.STATE_PAUSED;
        playbackHandler.removeCallbacks(this);
        if (mWifiLock.isHeld()) mWifiLock.release();
        // While CONNECTING, the player has not started, so only the state changes and the session
        // and notification show PAUSED.
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(
                        PlaybackState.ACTION_PLAY |
                                PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT |
                                PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(
                        mState,
                        mediaPlayer.getCurrentPosition(),
                        1.0f, // playback speed
                        SystemClock.elapsedRealtime())
                .build());
        // Reposts the notification so its middle action turns into a play button.
        notificationManager.notify(AUDIO_PLAYBACK_SERVICE_ID, getServiceNotification());
    }

    /**
     * A pause while the stream was still connecting is kept: playback then starts with the next
     * play command.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mState != PlaybackState.STATE_PAUSED) {
            play();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Every completed seek, from either skip direction, restarts playback through play().
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Timber.d("onCompletion");
        // Routed through the controller so onStop pauses and destroys the service, which clears
        // the stream once playback has finished.
        mediaController.getTransportControls().stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Timber.e("onError: what: %1$d, extra: %2$d", what, extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion. Only a missing internet connection leads to a message and a pause; any
        // other error is just logged.
        if (!ApplicationInstance.isInternetAvailable()) {
            sendShowMessageBroadcast(getResources().getString(R.string.messageNoInternetConnection));
            mediaController.getTransportControls().pause();
        }
        return true;
    }

    @Override
    public void run() {
        sendAudioPlaybackStateChangedBroadcast();
        // Reschedules itself every 1000 ms. Only removeCallbacks in pause() or play() stops the
        // chain.
        playbackHandler.postDelayed(this, 1000);
    }

    private void sendAudioPlaybackStateChangedBroadcast(){
        Intent broadcast = new Intent(BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED);
        broadcast.putExtra(BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_URL, url);
        broadcast.putExtra(BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_STATE, mState);
        broadcast.putExtra(BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_ELAPSED, getElapsed());
        broadcast.putExtra(BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_DURATION, getDuration());
        // Sent with LocalBroadcastManager, so only receivers inside this app process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendShowMessageBroadcast(String message){
        Intent broadcast = new Intent(BROADCAST_SHOW_MESSAGE);
        broadcast.putExtra(BROADCAST_SHOW_MESSAGE_EXTRA_MESSAGE, message);
        // sendBroadcast returns false when no receiver matched, for example when no UI is
        // listening, so an error vibration stands in for the message.
        if(!LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)){
            Vibration.vibratePattern(Vibration.PATTERN_ERROR);
        }
    }

    private Notification getServiceNotification(){
        // Also sets the session metadata and sends a state broadcast, so every notification build
        // or update notifies listeners too.
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        int NOTIFICATION_FLAG = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        Intent stopIntent = new Intent(this, AudioPlaybackService.class);
        stopIntent.setAction(STOP_ACTION);
        // The stop intent is not a button; it only serves as the delete intent when the
        // notification is dismissed.
        PendingIntent pendingStopIntent = PendingIntent.getService(this, -1, stopIntent, NOTIFICATION_FLAG);

        Intent rewindIntent = new Intent(this, AudioPlaybackService.class);
        rewindIntent.setAction(REWIND_ACTION);
        PendingIntent pendingRewindIntent = PendingIntent.getService(this, 0, rewindIntent, NOTIFICATION_FLAG);
        notificationBuilder.addAction(
                R.drawable.player_backwards,
                this.getResources().getString(R.string.buttonBackwards),
                pendingRewindIntent);

        Intent playPauseIntent = new Intent(this, AudioPlaybackService.class);
        playPauseIntent.setAction(PLAY_PAUSE_ACTION);
        PendingIntent pendingPlayPauseIntent = PendingIntent.getService(this, 1, playPauseIntent, NOTIFICATION_FLAG);
        // Each rebuild picks the icon and label from isPlaying(), so callers must rebuild after
        // any state change for the button to stay correct.
        notificationBuilder.addAction(
                isPlaying() ? R.drawable.player_pause : R.drawable.player_play,
                isPlaying() ? this.getResources().getString(R.string.buttonPause) : this.getResources().getString(R.string.buttonPlay),
                pendingPlayPauseIntent);

        Intent forwardIntent = new Intent(this, AudioPlaybackService.class);
        forwardIntent.setAction(FORWARD_ACTION);
        PendingIntent pendingForwardIntent = PendingIntent.getService(this, 2, forwardIntent, NOTIFICATION_FLAG);
        notificationBuilder.addAction(
                R.drawable.player_forwards,
                this.getResources().getString(R.string.buttonForwards),
                pendingForwardIntent);

        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        mediaStyle.setMediaSession(mediaSession.getSessionToken());
        // Indices 0, 1 and 2 are the rewind, play/pause and forward actions in the order they were
        // added.
        mediaStyle.setShowActionsInCompactView(0,1,2);
        notificationBuilder.setStyle(mediaStyle);

        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setUsesChronometer(false);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setDeleteIntent(pendingStopIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher_invers);

        // Without a URL, as on the show-and-destroy path from STOPPED, the notification is
        // dismissible, shows the "no stream" text and clears the session metadata.
        if (url != null) {
            notificationBuilder.setOngoing(true);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(title);
            mediaSession.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, title).build());
        } else {
            notificationBuilder.setOngoing(false);
            notificationBuilder.setContentTitle(this.getResources().getString(R.string.messageNoStreamUrl));
            mediaSession.setMetadata(null);
        }

        // From Android O, notifications need a channel. Older versions use priority and sound
        // settings on the notification instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationBuilder.setChannelId(ApplicationInstance.PLAYER_NOTIFICATION_CHANNEL_ID);
        }
        else{
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setSound(null);
        }
        sendAudioPlaybackStateChangedBroadcast();

        return notificationBuilder.build();
    }

    private boolean tryToGetAudioFocus() {
        int res;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The O+ request accepts delayed gain, so the answer can be GRANTED, DELAYED or
            // FAILED. The legacy call has no delayed answer.
            res = mAudioManager.requestAudioFocus(buildAudioFocusRequest());
        }
        else{
            res = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        synchronized(mFocusLock) {
            // Only GRANTED lets play() start. DELAYED records that a later gain should start
            // playback.
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return true;
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED){
                mPlaybackDelayed = true;
                return false;
            }
            else{
                return false;
            }
        }
    }

    private boolean giveUpAudioFocus() {
        int res;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // From O on, focus is abandoned with a freshly built request carrying the same
            // listener and attributes as the one used to request it.
            res = mAudioManager.abandonAudioFocusRequest(buildAudioFocusRequest());
        }
        else{
            res = mAudioManager.abandonAudioFocus(this);
        }
        synchronized(mFocusLock) {
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    private AudioFocusRequest buildAudioFocusRequest(){
        // The same usage and content type as the MediaPlayer, so the focus request describes the
        // audio actually played.
        AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(mPlaybackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this)
                .build();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A gain only acts after a delayed grant or a transient loss. If mState is not
                // PLAYING, playback starts through the controller. Otherwise, the player was
                // paused directly by a transient loss while mState stayed PLAYING, and start()
                // resumes it.
                if (mPlaybackDelayed || mResumeOnFocusGain) {
                    synchronized(mFocusLock) {
                        mPlaybackDelayed = false;
                        mResumeOnFocusGain = false;
                    }
                    if(mState != PlaybackState.STATE_PLAYING) {
                        mediaController.getTransportControls().play();
                    }
                    else{
                        mediaPlayer.start();
                    }
                }
                break;
            // Ducking is treated like a transient loss. Only the player is paused, so mState, the
            // progress ticks and the Wi-Fi lock stay as they are until focus returns.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                synchronized(mFocusLock) {
                    mResumeOnFocusGain = true;
                    mPlaybackDelayed = false;
                }
                if(mState == PlaybackState.STATE_PLAYING){
                    mediaPlayer.pause();
                }
                break;
            // A permanent loss pauses through the controller, which also abandons focus, and
            // clears both flags so no later gain resumes playback.
            case AudioManager.AUDIOFOCUS_LOSS:
                synchronized(mFocusLock) {
                    mResumeOnFocusGain = false;
                    mPlaybackDelayed = false;
                }
                mediaController.getTransportControls().pause();
                break;
        }
    }

    /**
     * Created with the instance, so it exists before onCreate registers it.
     */
    private BroadcastReceiver myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();

    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Audio becoming noisy, for example headphones unplugged, pauses through the same
            // controller path as a user pause.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                mediaController.getTransportControls().pause();
            }
        }
    }

    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private void setMediaSessionFlags(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            if(mediaSession != null){
                mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            }
        }
    }
}
