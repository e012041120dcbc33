package com.google.android.exoplayer2.source;

// Stand-in for ExoPlayer 2, a video renderer that no registry here serves: only what the plug-in calls.
// Plays its clip loopCount times; Integer.MAX_VALUE plays it on and on.
public final class LoopingMediaSource implements MediaSource {
    public final ExtractorMediaSource childSource;
    public final int loopCount;

    public LoopingMediaSource(MediaSource childSource, int loopCount) {
        // Any other source throws ClassCastException here; ExoPlayer accepts any MediaSource.
        this.childSource = (ExtractorMediaSource) childSource;
        this.loopCount = loopCount;
    }
}
