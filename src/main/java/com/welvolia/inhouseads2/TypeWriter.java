/*
 * Reveals a text one character per delay by reposting a runnable on a handler bound to the looper
 * of the thread that created the view. animateText resets the index and cancels any pending run,
 * so a new text replaces the running animation instead of mixing with it.
 */
package com.welvolia.inhouseads2;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

// A TextView that types its text one character at a time
public class TypeWriter extends TextView {
    private CharSequence mText = "";
    private int mIndex;
    private long mDelay = 150;
    private final Handler mHandler = new Handler();

    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // The pre-increment shows one more character each run: for hello the first run shows h
            // and the fifth shows hello, after which nothing is reposted.
            setText(mText.subSequence(0, ++mIndex));
            if (mIndex < mText.length()) {
                mHandler.postDelayed(characterAdder, mDelay);
            }
        }
    };

    public TypeWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        mText = text;
        mIndex = 0;
        setText("");
        mHandler.removeCallbacks(characterAdder);
        // An empty text posts nothing, because subSequence(0, 1) would throw on it.
        if (mText.length() > 0) {
            mHandler.postDelayed(characterAdder, mDelay);
        }
    }

    /**
     * Takes effect from the next post; a character that is already queued keeps its old delay.
     */
    public void setCharacterDelay(long millis) {
        mDelay = millis;
    }
}
