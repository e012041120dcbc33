package com.google.android.exoplayer2;

// Stand-in for ExoPlayer 2, a video renderer that no registry here serves: only what the plug-in calls.
public class Timeline {
}
