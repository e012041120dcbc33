package com.google.android.exoplayer2.trackselection;

// Stand-in for ExoPlayer 2, a video renderer that no registry here serves: only what the plug-in calls.

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveTrackSelection implements TrackSelection {
    public static final class Factory implements TrackSelection.Factory {
        /**
         * The meter is ignored here; ExoPlayer uses it.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
