package com.google.android.exoplayer2.util;

// Stand-in for ExoPlayer 2, a video renderer that no registry here serves: only what the plug-in calls.

import android.content.Context;

public final class Util {
    public static String getUserAgent(Context context, String applicationName) {
        // ExoPlayer's version also puts the app version and ExoPlayerLib version in.
        return applicationName + " (Linux;Android " + android.os.Build.VERSION.RELEASE + ")";
    }
}
