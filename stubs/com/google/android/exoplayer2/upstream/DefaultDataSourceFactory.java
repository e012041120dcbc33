package com.google.android.exoplayer2.upstream;

// Stand-in for ExoPlayer 2, a video renderer that no registry here serves: only what the plug-in calls.

import android.content.Context;

public class DefaultDataSourceFactory {
    /**
     * Arguments ignored here; ExoPlayer builds data sources from them.
     */
    public DefaultDataSourceFactory(Context context, String userAgent, BandwidthMeter bandwidthMeter) {
    }
}
