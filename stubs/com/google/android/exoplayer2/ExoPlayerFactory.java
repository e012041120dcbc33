package com.google.android.exoplayer2;

// Stand-in for ExoPlayer 2, a video renderer that no registry here serves: only what the plug-in calls.

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    /**
     * Both arguments are ignored here; ExoPlayer builds the player with them.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer();
    }
}
