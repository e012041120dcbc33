/*
 * prepare reads the clip on the calling thread and casts its source to LoopingMediaSource, so any
 * other MediaSource throws ClassCastException, while ExoPlayer accepts any MediaSource and loads
 * it off the main thread.
 */
package com.google.android.exoplayer2;

// Stand-in for ExoPlayer 2, a video renderer that no registry here serves: only what the plug-in calls.
// It draws no frame. It reads the clip's length from its MP4 header (mvhd), tells its listeners
// STATE_READY once it is prepared and set to play, then STATE_ENDED when that length has passed,
// both on the main looper.

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Player.EventListener> listeners = new ArrayList<>();
    private LoopingMediaSource source;
    private long duration = -1;
    private long position;
    private long startTime;
    private int played;
    private boolean playing;

    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            position = 0;
            startTime = SystemClock.uptimeMillis();
            if (++played < source.loopCount) {
                handler.postDelayed(this, duration);
            } else {
                playing = false;
                Tell(STATE_ENDED);
            }
        }
    };

    public void prepare(MediaSource mediaSource) {
        source = (LoopingMediaSource) mediaSource;
        duration = ReadDuration(source.childSource.uri);
        position = 0;
        played = 0;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // With an unreadable clip, duration stays -1, so playback never starts and no state is
        // reported, where ExoPlayer reports onPlayerError.
        if (playWhenReady == playing || (playWhenReady && duration < 0)) return;
        if (playWhenReady) {
            playing = true;
            startTime = SystemClock.uptimeMillis();
            handler.postDelayed(ended, duration - position);
            Tell(STATE_READY);
        } else {
            position = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(ended);
        }
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        return playing ? position + SystemClock.uptimeMillis() - startTime : position;
    }

    public void seekTo(long positionMs) {
        position = Math.min(positionMs, duration);
        if (playing) {
            startTime = SystemClock.uptimeMillis();
            handler.removeCallbacks(ended);
            handler.postDelayed(ended, duration - position);
        }
    }

    /**
     * Listeners hear no state change here, unlike ExoPlayer, whose stop moves to STATE_IDLE.
     */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        position = 0;
    }

    public void release() {
        stop();
        listeners.clear();
    }

    private void Tell(final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : new ArrayList<>(listeners)) {
                    listener.onPlayerStateChanged(playing, state);
                }
            }
        });
    }

    // The length in ms from the movie header box (moov/mvhd), or -1 when the clip can't be read
    private static long ReadDuration(Uri uri) {
        String scheme = uri.getScheme();
        try (InputStream in = scheme == null || scheme.equals("file") ? new FileInputStream(uri.getPath()) : new URL(uri.toString()).openStream()) {
            DataInputStream data = new DataInputStream(new BufferedInputStream(in));
            while (true) {
                long size = data.readInt() & 0xffffffffL;
                int type = data.readInt();
                long header = 8;
                if (size == 1) {
                    size = data.readLong();
                    header = 16;
                }
                if (type == 0x6d6f6f76) continue; // moov: look inside
                if (type == 0x6d766864) { // mvhd
                    int version = data.readUnsignedByte();
                    data.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = data.readInt() & 0xffffffffL;
                    long length = version == 1 ? data.readLong() : data.readInt() & 0xffffffffL;
                    return length * 1000 / timescale;
                }
                if (data.skipBytes((int) (size - header)) < size - header) return -1;
            }
        } catch (IOException e) {
            return -1;
        }
    }
}
