/*
 * Reports OnVideoads_10sview to the plug-in ten seconds after Scheduler_10sView is called, on the
 * main looper. Each scheduling first removes any pending run, so at most one report is queued and
 * a restart begins the full 10 s again.
 */
package com.welvolia.inhouseads2;

import android.os.Handler;
import android.os.Looper;

// The 10-second view timer of a video ad
public class TimerScheduler {
    static TimerScheduler s_instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable view10s = new Runnable() {
        @Override
        public void run() {
            InHouseAdsPlugin.getInstance().OnVideoads_10sview();
        }
    };

    public static TimerScheduler GetTimerScheduler() {
        if (s_instance == null)
            s_instance = new TimerScheduler();
        return s_instance;
    }

    public void Scheduler_10sView() {
        // Without this removal, calling the method twice would queue two reports.
        handler.removeCallbacks(view10s);
        handler.postDelayed(view10s, 10000);
    }

    public void Stop_10sView() {
        handler.removeCallbacks(view10s);
    }
}
