/*
 * Shows one video link as a row with its title and a start button. Tapping the button opens
 * VideoViewActivity and passes the link's title and url as extras.
 */
package com.renvera.visorbox.app.android.ui.link;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvera.visorbox.app.android.R;
import com.renvera.visorbox.app.android.ui.activity.VideoViewActivity;

public class VideoPlayerLayout
        extends LinearLayout {

    private TextView labelTitle;

    private String label;

    private String url;

    public VideoPlayerLayout(Context context, String label, String url) {
        super(context);

        this.label = label;
        this.url = url;

        initUi(context);
    }

    private void initUi(Context context) {
        super.setOrientation(LinearLayout.VERTICAL);
        super.setGravity(Gravity.CENTER_VERTICAL);
        // Children never take focus, so focus stays on the row layout itself.
        super.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        View rootView = inflate(context, R.layout.layout_link_video, this);

        labelTitle = rootView.findViewById(R.id.labelTitle);
        labelTitle.setText(label);

        Button buttonStartVideo = rootView.findViewById(R.id.buttonStartVideo);
        buttonStartVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras use the plain keys "title" and "url", and the receiving activity has
                // to read the same keys.
                Intent startIntent = new Intent(v.getContext(), VideoViewActivity.class);
                startIntent.putExtra("title", label);
                startIntent.putExtra("url", url);

                // When the view's context is not an AppCompatActivity, the tap does nothing.
                // Starting from an activity context keeps the video in the current task without
                // FLAG_ACTIVITY_NEW_TASK.
                if (v.getContext() instanceof AppCompatActivity) {
                    ((AppCompatActivity) v.getContext()).startActivity(startIntent);
                }
            }
        });
    }
}
