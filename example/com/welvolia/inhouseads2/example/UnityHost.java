package com.welvolia.inhouseads2.example;

// Plays Unity's part, and no more, under Robolectric (the Android host here): it starts the game's
// activity, calls ActiveUnity with the config URL, makes the Show* call named on the command line,
// launches what the plug-in starts, lets the ad run to its end and closes it with its close button.
// With -Dclick=true it clicks the ad instead. Then it prints what the plug-in logged and the
// messages that Unity received.
//   mvn -q test -Pexample -Dconfig=http://127.0.0.1:8765/config.json -Dshow=reward|interstitial|banner|bannerfull [-Dclick=true]

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.welvolia.inhouseads2.InHouseAdsPlugin;
import com.welvolia.inhouseads2.InHouseVideoActivity;
import com.welvolia.inhouseads2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Plays only the host's part. Show* calls and downloads run for real, and each Run keeps the main
 * looper's clock in step with real time.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws InterruptedException {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Unity plug-ins reach the game through this static, so it is set before ActiveUnity.
        UnityPlayer.currentActivity = game;
        // Ten ';'-separated fields with the config URL fifth; PluginInitTest shows that six fields
        // load nothing.
        InHouseAdsPlugin.ActiveUnity("38a1c2e4-7b9d-4f00-9e1a-5c3b2d1e0f77;com.example.mygame;1.0;My Game;"
                + System.getProperty("config") + ";true;mobile;Google;Pixel 8;Android 15");
        // Three seconds of real time for the config, the country lookup and the first creative
        // downloads.
        Run(3000);

        // Without -Dshow this plays the reward ad; any value not listed falls to the full-screen
        // banner.
        String show = System.getProperty("show", "reward");
        if (show.equals("reward")) InHouseAdsPlugin.ShowRewardAds();
        else if (show.equals("interstitial")) InHouseAdsPlugin.ShowIntertitialAds();
        else if (show.equals("banner")) InHouseAdsPlugin.ShowBannerAds();
        else InHouseAdsPlugin.ShowBannerFullAds();
        // A Show* call that opens an activity has started it by the end of this wait.
        Run(2500); // a cached creative waits up to time_wait_video (2 s in the sample) for its video

        // Null when no activity was started: the banner overlays the game's own activity instead.
        Intent started = shadowOf(game).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            System.out.println("Started " + started.getComponent().getShortClassName() + " with data " + started.getStringExtra("data"));
            // Robolectric does not launch started activities itself, so this builds one from the
            // same intent, extras included.
            Activity ad = Robolectric.buildActivity(InHouseVideoActivity.class, started).setup().get();
            View closeTop = ad.findViewById(R.id.buttonCloseTop);
            View closeBottom = ad.findViewById(R.id.buttonCloseBottom);
            // Polls up to 300 × 100 ms, that is 30 s, until either close button shows.
            for (int i = 0; i < 300 && !closeTop.isShown() && !closeBottom.isShown(); i++) Run(100);
            Run(1000);
            // Boolean.getBoolean is true only when the property reads "true", case aside.
            if (Boolean.getBoolean("click")) ad.findViewById(R.id.backgroundButton).performClick();
            else (closeTop.isShown() ? closeTop : closeBottom).performClick();
        } else {
            // The overlay is clicked at once, while the first banner is still up.
            if (Boolean.getBoolean("click") && game.findViewById(R.id.banner) != null) game.findViewById(R.id.banner).performClick();
            // Twelve seconds lets the overlay pass its 10-second turn to the next banner.
            Run(12000);
            View banner = game.findViewById(R.id.banner);
            System.out.println(banner == null ? "No overlay over the game" : "Overlay over the game: GIF shown " + banner.isShown()
                    + ", image shown " + game.findViewById(R.id.bannerImageView).isShown());
        }
        Run(1000);

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Prints every Unity message but only the plug-in's errors.
            if (item.tag.equals("Unity") || (item.tag.equals("AmaCP") && item.type == Log.ERROR)) {
                String msg = item.msg.length() > 160 ? item.msg.substring(0, 160) + "..." : item.msg;
                System.out.println(item.tag + ": " + msg);
            }
        }
    }

    // The host's clock: the main looper's time moves with the real time that the plug-in's threads see
    private static void Run(long millis) throws InterruptedException {
        // Each 10 ms step sleeps so the plug-in's threads see real time, then advances the paused
        // main looper by the same amount.
        for (long t = 0; t < millis; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
