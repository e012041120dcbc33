package com.google.android.exoplayer2.ui;

// Stand-in for ExoPlayer 2, a video renderer that no registry here serves: only what the plug-in calls.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

// The view that the video plays in; it draws nothing.
public class SimpleExoPlayerView extends FrameLayout {
    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUseController(boolean useController) {
    }

    /**
     * Does nothing here; ExoPlayer's view shows this player's video.
     */
    public void setPlayer(SimpleExoPlayer player) {
    }

    public void setResizeMode(int resizeMode) {
    }
}
