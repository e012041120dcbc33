package com.google.android.exoplayer2.source;

// Stand-in for ExoPlayer 2, a video renderer that no registry here serves: only what the plug-in calls.

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

// The clip to play, by its Uri.
public final class ExtractorMediaSource implements MediaSource {
    public final Uri uri;

    public interface EventListener {
    }

    /**
     * Only the Uri is kept; ExoPlayer also uses the other arguments.
     */
    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
    }
}
