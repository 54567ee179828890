/*
 * Streams a trailer full screen in a VideoView built in code, with playback controls, starting at
 * once.
 */
package com.nordatix.Cine;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the trailer whose address comes in the "trailer" extra.
 */
public class TrailerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VideoView video = new VideoView(this);
        setContentView(video);
        video.setMediaController(new MediaController(this));
        // getExtras is used without a null check, so the starting intent must carry extras.
        video.setVideoURI(Uri.parse(getIntent().getExtras().getString("trailer")));
        video.start();
    }
}
