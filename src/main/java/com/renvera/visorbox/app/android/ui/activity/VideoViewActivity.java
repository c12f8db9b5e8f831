/*
 * Plays a video stream in a VideoView with media controls, taking the URL and the title from the
 * starting intent's extras. Playback begins only once the stream is prepared. A missing URL or a
 * playback error shows the same failure toast.
 */
package com.renvera.visorbox.app.android.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.renvera.visorbox.app.android.R;

/**
 * Plays the "url" extra with media controls, titled with the "title" extra.
 */
public class VideoViewActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Falls back to the screen's default title when no title extra was passed.
        getSupportActionBar().setTitle(title != null ? title : getResources().getString(R.string.videoViewActivityTitle));

        VideoView videoView = findViewById(R.id.videoView);
        // With no URL, the player is never set up, and the screen stays open with only the toast.
        if (url == null) {
            showStartFailed();
            return;
        }

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // start is called from the prepared callback, because starting before preparation would
        // not play.
        videoView.setOnPreparedListener(mediaPlayer -> videoView.start());
        // Returning true marks the error as handled, so the VideoView shows no error dialog of its
        // own beside the toast.
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            showStartFailed();
            return true;
        });
        // The listeners are set before this call, which begins preparation, so they are in place
        // when it finishes or fails.
        videoView.setVideoURI(Uri.parse(url));
    }

    private void showStartFailed() {
        Toast.makeText(this, getResources().getString(R.string.messageStartVideoStreamFailed), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
