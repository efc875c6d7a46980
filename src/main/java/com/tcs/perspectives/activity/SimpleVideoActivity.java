/*
 * Plays a video from the link in the intent extra "SIMPLEVIDEOLINK" in a FullscreenVideoLayout,
 * right after onCreate builds the layout. A toolbar icon toggles fullscreen. Each click reads the
 * layout's own fullscreen flag, shows or hides the status bar and action bar to match, then sets
 * the layout's flag, so the window and the layout stay in step.
 */
package com.tcs.perspectives.activity;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.rtoshiro.view.video.FullscreenVideoLayout;
import com.tcs.perspectives.R;

import java.io.IOException;

public class SimpleVideoActivity extends AppCompatActivity {

    FullscreenVideoLayout videoView;
    ImageView fullscreenButton;


    /**
     * Sets the URI and starts playback at once. An IOException from the layout is only logged, so
     * the screen stays without video and no error is shown.
     */
    private void playVideo(String videoLink) {
        try {
            videoView.setVideoURI(Uri.parse(videoLink));

            videoView.start();

            Log.e("TAG", "Started");
        } catch (IOException e) {
            Log.e("Exception", "IOException occured");
        }

    }


    /**
     * Shows the status bar and the action bar again. getWindowInsetsController needs API 30 or
     * later.
     */
    public void exitFullscreen() {
        getWindow().getDecorView().getWindowInsetsController().show(
                android.view.WindowInsets.Type.statusBars());
        getSupportActionBar().show();

    }


    /**
     * Counterpart of exitFullscreen: hides the status bars and the action bar, with the same API
     * 30 need.
     */
    public void enterFullscreen() {
        getWindow().getDecorView().getWindowInsetsController().hide(
                android.view.WindowInsets.Type.statusBars());
        getSupportActionBar().hide();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_simplevideoplayer);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        videoView = (FullscreenVideoLayout) findViewById(R.id.videoview);
        // The layout is handed this activity before any fullscreen toggle or playback uses it.
        videoView.setActivity(this);

        fullscreenButton = findViewById(R.id.vcv_img_fullscreen);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isFullscreen()) {
                    exitFullscreen();
                    videoView.setFullscreen(false);

                } else {
                    enterFullscreen();
                    videoView.setFullscreen(true);
                }
            }
        });
        Bundle extras = getIntent().getExtras();
        // videolink stays null when the intent carries no extras, and is passed to playVideo as
        // is.
        String videolink = null;
        if (extras != null) {

            videolink = extras.getString("SIMPLEVIDEOLINK");
        }

        playVideo(videolink);
    }

}
