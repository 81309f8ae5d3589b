/*
 * Shows a looping instruction video while the app waits for an appliance, then leaves by popping
 * the fragment back stack. onCreateView wires the views, paints a still frame of the video into a
 * placeholder image, and hides that image once the player reports its first rendered frame.
 * onPause and onResume share the position field so playback continues where it stopped. Of the
 * Main.Listener callbacks only onInfo acts; a click on the settings text also pops the stack.
 */
package com.jaltalin.remote;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;

import kitchen.a.Appliance;

public class SearchingFragment extends MyFragment implements View.OnClickListener, Main.Listener {

    private static final String TAG = SearchingFragment.class.getSimpleName();

    private TextView settings;
    private ImageView placeholder;
    private VideoView instruction_video;
    /**
     * Playback offset in milliseconds, saved by onPause and restored by onResume; it starts at 0,
     * so the first resume plays from the beginning.
     */
    private int position = 0;

    public static SearchingFragment newInstance(String param1, String param2) {
        SearchingFragment fragment = new SearchingFragment();
        return fragment;
    }

    public SearchingFragment() {
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        Log.w(TAG, "onCreatedView()");
        View view = inflater.inflate(R.layout.fragment_searching, container, false);

        placeholder = view.findViewById(R.id.placeholder);
        instruction_video = view.findViewById(R.id.instruction_video);
        settings = view.findViewById(R.id.searching_settings);
        // raw instruction video resource
        Uri video = Uri.parse("android.resource://" + getContext().getPackageName() + "/2131492864");
        instruction_video.setVideoURI(video);

        // getFrameAtTime() with no argument returns a representative frame, which the placeholder
        // shows as a still so the screen is not blank while the VideoView prepares.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getContext(), video);
        placeholder.setImageBitmap(retriever.getFrameAtTime());
        // The bitmap is already handed to the placeholder before release, and an IOException from
        // release is ignored.
        try {
            retriever.release();
        } catch (IOException ignore) {
        }

        settings.setOnClickListener(this);
        instruction_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        // Only the rendering-start event hides the placeholder, uncovering the
                        // live video; returning true marks every info event as handled.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            placeholder.setVisibility(View.GONE);
                        }
                        return true;
                    }
                });
            }
        });

        instruction_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarts after the first pass ends; with looping then switched on, later passes
                // repeat inside the player.
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view == settings) {
            Log.w(TAG, "switch to settings");
            // Flag 1 is POP_BACK_STACK_INCLUSIVE, so the entry named "settings" is popped along
            // with everything above it; with no fragment manager nothing happens.
            if (getFragmentManager() != null) getFragmentManager().popBackStack("settings", 1);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.w(TAG, "onHiddenChanged(): " + hidden);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Read before pause() so onResume can seek back to the same point.
        position = instruction_video.getCurrentPosition();
        instruction_video.pause();
    }

    @Override
    public void onResume() {
        Log.w(TAG, "onResume()");
        super.onResume();

        instruction_video.setFocusable(false);
        // This also runs on the first resume after onCreateView, so it is where playback first
        // starts, from position 0.
        instruction_video.seekTo(position);
        instruction_video.start();
    }

    @Override
    public void onInfo(Appliance appl, int info) {
        Log.w(TAG, "connected, switch to settings");
        // Pops only the top back-stack entry, unlike the settings click, which pops inclusively
        // down to "settings".
        if (getFragmentManager() != null) getFragmentManager().popBackStack();
    }

    /**
     * This and the remaining callbacks do nothing, so the fragment reacts to appliance events only
     * through onInfo.
     */
    @Override
    public void onParam(Appliance appl, int info) {

    }

    @Override
    public void onMode(Appliance appl, int id, int mode) {

    }

    @Override
    public void onClock(Appliance appl, int seconds) {

    }

    @Override
    public void onError(Appliance appl, int error) {

    }

    @Override
    public void onConnected(Appliance appl) {

    }

    @Override
    public void onDisconnected(Appliance appl) {

    }

    @Override
    public void onSent(Appliance appl, int command) {

    }

    @Override
    public boolean onActive(Appliance appl) {
        return false;
    }

    @Override
    public void onInactive(Appliance appl) {

    }

    @Override
    public void onTick(Appliance appl) {

    }
}
