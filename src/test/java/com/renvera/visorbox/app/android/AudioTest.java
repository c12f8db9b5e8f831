/*
 * Tests audio playback from the box object screen. It covers the row's play/pause and wind
 * buttons, the time label, the service's notification actions and its delete intent, and stopping
 * when the screen is left. It also covers streams with no duration, becoming noisy, loss of audio
 * focus, an offline error and headset click counts. Taps go through the views; started service
 * intents are then handed to the audio service and the looper is run, so state is read only after
 * that.
 */
package com.renvera.visorbox.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvera.visorbox.app.android.ui.activity.BoxObjectActivity;
import com.renvera.visorbox.app.android.util.AudioPlaybackService;
import com.renvera.visorbox.app.android.util.HeadsetHelper;
import com.renvera.visorbox.detector.android.point.BoxObject;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Locale;

/** Job 11: audio playback through the box object's audio row, its notification and the headset. */
public class AudioTest extends AppTest {
    /**
     * Media info is registered for this source, so the shadow player knows its duration and
     * preparation time.
     */
    private static final String URL = "https://museum.example/audio/model-en.mp3";

    /** The box object screen's audio row, as the point screen opens it. */
    private View audioRow(int durationMillis, int preparationMillis) {
        // The duration and the preparation delay are in milliseconds, and a later shadow player
        // uses them for this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(durationMillis, preparationMillis));
        BoxObjectActivity activity = objectScreen(PointScreenTest.museumPoint("vB1765000001").getBoxObjectList().get(0)).get();
        // The audio row is the second child of the links layout.
        return ((LinearLayout) activity.findViewById(R.id.layoutUrls)).getChildAt(1);
    }

    private ActivityController<BoxObjectActivity> objectScreen(BoxObject object) {
        Intent intent = new Intent(app, BoxObjectActivity.class)
                .putExtra(BoxObjectActivity.KEY_LANGUAGE, new Locale("en"))
                .putExtra(BoxObjectActivity.KEY_BOX_OBJECT, object);
        return launch(BoxObjectActivity.class, intent);
    }

    private void tap(View row, int button) {
        row.findViewById(button).performClick();
        // A click only asks for the service to start; delivering the intents and running 500 ms
        // lets the state change land.
        deliverStartedServices();
        Phone.run(500);
    }

    @Test
    public void job11_playPauseWindAndNotification() throws Exception {
        // A 60-second stream with no preparation delay, so playback starts on the first tap.
        View row = audioRow(60000, 0);
        assertEquals("Audio guide", ((TextView) row.findViewById(R.id.labelTitle)).getText().toString());

        tap(row, R.id.buttonPlayPause);
        assertEquals(PlaybackState.STATE_PLAYING, audioService.getState());
        assertEquals("Pause", row.findViewById(R.id.buttonPlayPause).getContentDescription().toString());
        TextView time = row.findViewById(R.id.labelPlaybackTime);
        Phone.run(1000);
        // After one second the label shows 1 or 2 seconds elapsed against a total of one minute,
        // as hours:minutes:seconds.
        assertTrue(time.getText().toString(), time.getText().toString().matches("00:00:0[1-2] / 00:01:00"));

        tap(row, R.id.buttonForwards);
        // Forward jumps 20 seconds, so from about 1 second the position is at least 20000 ms; back
        // then drops it below that.
        assertTrue(audioService.getElapsed() >= 20000);
        tap(row, R.id.buttonBackwards);
        assertTrue(audioService.getElapsed() < 20000);

        Notification notification = app.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
        // The middle action follows the state: Pause while playing.
        assertEquals(3, notification.actions.length);
        assertEquals("Rewind 20 seconds", notification.actions[0].title.toString());
        assertEquals("Pause", notification.actions[1].title.toString());
        assertEquals("Forward 20 seconds", notification.actions[2].title.toString());

        tap(row, R.id.buttonPlayPause);
        assertEquals(PlaybackState.STATE_PAUSED, audioService.getState());
        assertEquals("Play", row.findViewById(R.id.buttonPlayPause).getContentDescription().toString());
        // The Wi-Fi lock is read from the service and must not be held once paused.
        assertFalse("the seeks while playing keep Wi-Fi held", ((WifiManager.WifiLock) field(audioService, "mWifiLock")).isHeld());

        MediaPlayer player = (MediaPlayer) field(audioService, "mediaPlayer");
        // Delivers the notification's delete intent by hand, as when the notification is
        // dismissed, which stops playback, hides the time and releases the player.
        audioService.onStartCommand(shadowOf(notification.deleteIntent).getSavedIntent(), 0, 2);
        Phone.run(100);
        assertEquals(PlaybackState.STATE_STOPPED, audioService.getState());
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** Back from an object screen with two audio rows stops the one that plays and starts no other. */
    @Test
    public void job11_leavingTheScreenStopsOnlyThePlayingRow() throws Exception {
        // Two audio links, both registered, so either could be played.
        String intro = "https://museum.example/audio/intro-en.mp3";
        for (String url : new String[]{URL, intro}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ActivityController<BoxObjectActivity> screen = objectScreen(new BoxObject(new JSONObject("{'names': {'en': 'City model'}, 'urls': ["
                + "{'en': {'label': \"Curator's commentary\", 'type': 'Audio', 'url': '" + URL + "'}},"
                + "{'en': {'label': 'Short intro', 'type': 'Audio', 'url': '" + intro + "'}},"
                + "{'en': {'label': 'Podcast', 'type': 'Podcast', 'url': 'https://museum.example/podcast'}}]}")));
        LinearLayout urls = screen.get().findViewById(R.id.layoutUrls);
        View commentary = urls.getChildAt(0);
        assertEquals("Curator's commentary", text(commentary, R.id.labelTitle));
        // The Podcast link type yields no row, so only the two audio rows appear.
        assertEquals("a link of unknown type shows no row", 2, urls.getChildCount());
        // A row detached again before its new binding connects still unbinds.
        View introRow = urls.getChildAt(1);
        urls.removeView(introRow);
        urls.addView(introRow);
        urls.removeView(introRow);
        // The removed row must not be left among the bound service connections.
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(introRow));
        tap(commentary, R.id.buttonPlayPause);
        assertEquals(PlaybackState.STATE_PLAYING, audioService.getState());

        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        deliverStartedServices();
        // Leaving pauses the playing commentary, and the URL staying the commentary's shows the
        // intro was never started.
        assertEquals(PlaybackState.STATE_PAUSED, audioService.getState());
        assertEquals(URL, audioService.getUrl());
    }

    @Test
    public void job11_windingNeedsADuration() {
        View row = audioRow(0, 3000); // a stream without a duration, still being prepared
        tap(row, R.id.buttonPlayPause);
        // While the 3-second preparation runs, the service stays connecting.
        assertEquals(PlaybackState.STATE_CONNECTING, audioService.getState());
        row.findViewById(R.id.buttonForwards).performClick();
        // Winding is refused with a toast, because the stream reports a duration of 0.
        assertEquals("This audio cannot be wound.", ShadowToast.getTextOfLatestToast());

        // A pause while connecting holds when the stream is ready.
        tap(row, R.id.buttonPlayPause);
        Phone.run(3000);
        // The pause asked for while connecting is applied once preparation ends, so the stream
        // does not start.
        assertEquals(PlaybackState.STATE_PAUSED, audioService.getState());
    }

    @Test
    public void job11_noisyFocusLossAndOfflineError() {
        View row = audioRow(60000, 0);
        tap(row, R.id.buttonPlayPause);
        // A becoming-noisy broadcast, as when headphones are unplugged, pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Phone.run(100);
        assertEquals(PlaybackState.STATE_PAUSED, audioService.getState());

        tap(row, R.id.buttonPlayPause);
        assertEquals(PlaybackState.STATE_PLAYING, audioService.getState());
        // Losing audio focus pauses in the same way.
        audioService.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Phone.run(100);
        assertEquals(PlaybackState.STATE_PAUSED, audioService.getState());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network, a player error is reported as a missing connection instead of a
        // generic failure.
        audioService.onError(null, 1, 0);
        Phone.run(100);
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
    }

    /** Headset hook: 1, 2 and 3 clicks toggle, forward and rewind. */
    @Test
    public void job11_headsetClicks() {
        // Indexed by click count minus one: one click toggles, two forward and three rewind.
        String[] actions = {AudioPlaybackService.PLAY_PAUSE_ACTION, AudioPlaybackService.FORWARD_ACTION, AudioPlaybackService.REWIND_ACTION};
        for (int clicks = 1; clicks <= 4; clicks++) {
            for (int i = 0; i < clicks; i++) {
                HeadsetHelper.getInstance().headsetButtonClicked();
                // Clicks 200 ms apart fall within one group.
                Phone.run(200);
            }
            // The extra 400 ms of silence lets the group close and send its action.
            Phone.run(400);
            Intent started = shadowOf(app).getNextStartedService();
            if (clicks <= 3) {
                assertEquals(actions[clicks - 1], started.getAction());
            } else {
                // Four clicks map to no action, so no service intent is started.
                assertEquals(null, started);
            }
        }
    }
}
