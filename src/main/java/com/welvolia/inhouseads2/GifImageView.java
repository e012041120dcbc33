/*
 * Plays an animated GIF by decoding it with Glide's GifDecoder and posting a runnable on the
 * view's own message queue. Each run shows one frame and then waits that frame's delay.
 * setGifImageResource must be called before the runnable runs, since the runnable reads the
 * decoder that method builds. Calling it again cancels the old frame chain first.
 */
package com.welvolia.inhouseads2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.gifdecoder.GifDecoder;

import java.io.InputStream;

// An ImageView that shows an animated GIF, decoded frame by frame
public class GifImageView extends ImageView {
    private GifDecoder mDecoder;

    /**
     * Advances and then draws. A new decoder starts before its first frame, so the first call
     * lands on frame 0. A one-frame GIF is drawn once and is not reposted.
     */
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            mDecoder.advance();
            setImageBitmap(mDecoder.getNextFrame());
            if (mDecoder.getFrameCount() > 1) {
                postDelayed(nextFrame, mDecoder.getNextDelay());
            }
        }
    };

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImageResource(InputStream stream, int width, int height, int option) {
        removeCallbacks(nextFrame);
        // Each frame bitmap is allocated with createBitmap, and release keeps no pool of them.
        mDecoder = new GifDecoder(new GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int w, int h, Bitmap.Config config) {
                return Bitmap.createBitmap(w, h, config);
            }

            @Override
            public void release(Bitmap bitmap) {
            }
        });
        mDecoder.read(stream, 0);
        // setMaxWidth and setMaxHeight only bound the image while adjustViewBounds is on.
        setAdjustViewBounds(true);
        setMaxWidth(width);
        setMaxHeight(height);
        // Draws the first frame right away on the calling thread; later frames come through
        // postDelayed.
        nextFrame.run();
    }
}
