/*
 * Checks the video and interstitial ad flow end to end under Robolectric. Most tests set up the
 * plug-in through InHouseAdsPlugin's static entry points, open the InHouseVideoActivity it
 * launches, and drive that activity's views. They then compare the messages sent to Unity and the
 * events the local AdBackend received. Other tests start the activity directly through LaunchWith
 * with a hand-built data extra. Where main-looper time is moved with idleFor, the seconds asserted
 * are simulated time, not wall time.
 */
package com.welvolia.inhouseads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import adbackend.AdBackend;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest extends AdsTestSupport {
    @Test
    public void showingWithNothingLoadedReportsTheReason() throws Exception {
        // With no ad data yet, the reward call reports a null inHouseAdsData instead of launching
        // anything, though a Cpro_Request still goes out first.
        InHouseAdsPlugin.ShowRewardAds();
        assertEquals(Arrays.asList("Cpro_Request", "videoads_errornull inHouseAdsData"), UnityMessages());

        // The config URL here is expected to give no data, since the stub backend answers 404 for
        // a file it does not hold, so the interstitial below still finds none.
        InHouseAdsPlugin.ActiveUnity(ADS_ID + ";com.example.mygame;1.0;My Game;http://127.0.0.1:" + backend.getPort()
                + "/missing.json;true;mobile;Google;Pixel 8;Android 15");
        Run(500);
        InHouseAdsPlugin.ShowIntertitialAds();
        // Index 3 skips the two messages above and one sent in between, so it points at the
        // interstitial's own error.
        assertEquals("fullads_errornull inHouseAdsData", UnityMessages().get(3));
    }

    @Test
    public void rewardVideoPlaysToItsCloseAndTheNextShowTakesTheNextGame() throws Exception {
        Init(Config());
        InHouseAdsPlugin.ShowRewardAds();
        InHouseVideoActivity ad = Launch();
        View closeTop = ad.findViewById(R.id.buttonCloseTop);
        View closeBottom = ad.findViewById(R.id.buttonCloseBottom);

        // At 1.5 s neither close button may show yet, and back is ignored while the reward video
        // plays.
        Run(1500);
        assertFalse(closeTop.isShown() || closeBottom.isShown());
        ad.onBackPressed();
        assertFalse(ad.isFinishing());

        // With this config the close appears only at the top, together with the end card once
        // playback is over.
        RunUntil(closeTop::isShown);
        assertEquals(View.INVISIBLE, closeBottom.getVisibility());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.EndCardImageView).getVisibility());
        closeTop.performClick();
        Run(300);
        assertTrue(ad.isFinishing());
        // Both lists are compared exactly, so any added, dropped or reordered event fails the
        // test.
        assertEquals(Arrays.asList("videoads_init", "fullads_init", "Cpro_Request", "videoads_show", "videoads_end", "videoads_close"), UnityMessages());
        assertEquals(Arrays.asList("Cpro_Request", "Cpro_loaded", "videoads_show", "videoads_end", "videoads_close"), BackendEvents());
        JSONObject end = BackendEvent("videoads_end");
        assertEquals("puzzle-video-1", end.getString("campaign_id"));
        // A video watched to its end reports progress 100 for the campaign that was shown.
        assertEquals("100", end.getString("event_params_progress_percent"));

        // A second show is expected to move on to the next cross item, whose video is racer.mp4.
        InHouseAdsPlugin.ShowRewardAds();
        Run(300);
        assertTrue(shadowOf(game).getNextStartedActivity().getStringExtra("data").contains("/AmaCP/racer.mp4"));
    }

    @Test
    public void interstitialCloseFollowsTimeShowCloseAndBackClosesIt() throws Exception {
        JSONObject config = Config();
        Variant(config, 0, "variants", 0).put("close_location", "bottom");
        Init(config);
        InHouseAdsPlugin.ShowIntertitialAds();
        InHouseVideoActivity ad = Launch();
        // The interstitial's close follows the bottom close_location set above, and the top button
        // stays hidden.
        AssertShownAfterTwoSeconds(ad.findViewById(R.id.buttonCloseBottom));
        assertFalse(ad.findViewById(R.id.buttonCloseTop).isShown());

        // Unlike the reward video, an interstitial closes at once on back and sends fullads_close
        // last.
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
        assertEquals("fullads_close", UnityMessages().get(UnityMessages().size() - 1));
    }

    @Test
    public void aClickOpensTheStoreAndPostsTheTrackingHit() throws Exception {
        Init(Config());
        InHouseAdsPlugin.ShowRewardAds();
        InHouseVideoActivity ad = Launch();

        // The ad-network label opens the publisher page.
        ad.findViewById(R.id.InfoAdNetworkBottom).performClick();
        assertEquals("https://publisher.example/", shadowOf(game).getNextStartedActivity().getDataString());

        // A click on the creative background opens the market link, posts the tracking hit to
        // app_link and closes the ad.
        ad.findViewById(R.id.backgroundButton).performClick();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.puzzle", store.getDataString());
        Run(500);
        // Backend posts are stored as path, a space, then the data field, so the trailing space
        // means the tracking POST carried no data.
        assertTrue(backend.posts.contains("/track/puzzle "));
        assertTrue(BackendEvents().contains("videoads_click"));
        assertTrue(ad.isFinishing());

        // without a market_link the click opens app_link itself
        Run(300);
        // The next show takes the racer item, which has no market_link, so its click opens the
        // tracking URL itself.
        InHouseAdsPlugin.ShowRewardAds();
        Launch().findViewById(R.id.backgroundButton).performClick();
        assertEquals("http://127.0.0.1:" + backend.getPort() + "/track/racer", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void anImageOnlyCreativeShowsItsImageAndItsCloseWithinFiveSeconds() throws Exception {
        backend.stop();
        // Port 0 lets the system pick a free port, and both country look-ups now answer fr; the
        // shown campaign is expected to be racer-image-others.
        backend = new AdBackend(0, folder, "fr");
        JSONObject config = Config();
        // Dropping the first cross item puts the racer item first.
        config.getJSONArray("cross_items").remove(0);
        // Even with time_show_close raised to 30, this image-only creative is expected to show its
        // close within five seconds.
        Variant(config, 0, "variants", 1).put("time_show_close", 30);
        Init(config);
        InHouseAdsPlugin.ShowIntertitialAds();
        // a cached creative without its video waits time_wait_video (2 s) for it
        Run(1500);
        // At 1.5 s of the 2 s wait nothing has started; the next 0.5 s reaches it.
        assertNull(shadowOf(game).getNextStartedActivity());
        Run(500);
        InHouseVideoActivity ad = Launch();
        assertTrue(ad.findViewById(R.id.backgroundImageView).isShown());
        View close = ad.findViewById(R.id.buttonCloseBottom);
        assertFalse(close.isShown());
        RunUntil(close::isShown);
        assertTrue(close.isShown());
        assertEquals("racer-image-others", BackendEvent("fullads_show").getString("campaign_id"));
    }

    @Test
    public void aFrequencyCapInHoursHoldsTheNextAdBack() throws Exception {
        JSONObject config = Config();
        // The cap allows one ad per hour, so after one reward show a re-initialised plug-in must
        // start nothing.
        config.put("caps_type", "hours").put("caps", 1);
        Init(config);
        InHouseAdsPlugin.ShowRewardAds();
        Launch().findViewById(R.id.buttonCloseTop).performClick();
        Run(2000);
        Init(config);
        // The second Init is expected not to return to the initial state, so the cap from the
        // first show still applies.
        assertFalse(InHouseDataHelper.isInitial);
        InHouseAdsPlugin.ShowRewardAds();
        Run(300);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void aStreamedEndCardShowsWhenTheVideoEnds() throws Exception {
        // Bypasses the plug-in: a local video file plus an end-card image that the backend
        // streams.
        InHouseVideoActivity ad = LaunchWith(new File(folder, "puzzle.mp4").getPath(), "http://127.0.0.1:" + backend.getPort() + "/racer.jpg", "");
        ImageView endCard = ad.findViewById(R.id.EndCardImageView);
        // The end card waits for the stub player's STATE_ENDED, which comes once the clip's mvhd
        // length has passed.
        RunUntil(endCard::isShown);
        assertNotNull(endCard.getDrawable());
    }

    @Test
    public void theTenSecondViewComesAfterTenSecondsAndNotAfterClose() throws Exception {
        JSONObject config = Config();
        // Looping keeps playback running past the clip's length, so ten seconds of viewing can be
        // reached.
        Variant(config, 0, "variants", 0).put("loop_video", true);
        Init(config);
        InHouseAdsPlugin.ShowRewardAds();
        InHouseVideoActivity ad = Launch();
        // Nine seconds is just under ten, so no 10sview event yet; the next two seconds cross it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Run(300);
        assertFalse(BackendEvents().contains("videoads_10sview"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Run(300);
        assertTrue(BackendEvents().contains("videoads_10sview"));

        InHouseAdsPlugin.getInstance().OnRewardVideoClosed();
        ad.finish();
        InHouseAdsPlugin.ShowRewardAds();
        Launch();
        Run(300);
        // This second ad is closed right away, so even after 12 s more the 10sview count must stay
        // at one.
        InHouseAdsPlugin.getInstance().OnRewardVideoClosed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Run(300);
        assertEquals(1, BackendEvents().stream().filter("videoads_10sview"::equals).count());
    }

    private InHouseVideoActivity LaunchWith(String video, String image, String badge) {
        // The extra is semicolon-separated: link, video, image, then fixed fields. The badge is
        // the ninth field, the campaign id the fifteenth, and the app name Puzzle Quest the
        // sixteenth.
        Intent intent = new Intent(game, InHouseVideoActivity.class).putExtra("data", "market://details?id=com.example.puzzle;" + video + ";" + image
                + ";;top;0,0,0,0;cached;none;" + badge + ";false;0;0;2026-02-01;0;puzzle-video-1;Puzzle Quest;");
        // setup runs the activity through create, start and resume, so its views exist when it is
        // returned.
        return Robolectric.buildActivity(InHouseVideoActivity.class, intent).setup().get();
    }

    @Test
    public void withoutVideoOrImageTheAppNameIsTypedOut() {
        InHouseVideoActivity ad = LaunchWith("", "", "");
        assertEquals(View.VISIBLE, ad.findViewById(R.id.no_ads_icon).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms only part of the name is typed; two more seconds bring the whole name.
        assertEquals("Puzz", ((TextView) ad.findViewById(R.id.no_ads_app_name)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Puzzle Quest", ((TextView) ad.findViewById(R.id.no_ads_app_name)).getText().toString());
    }

    @Test
    public void theBadgeFollowsBadgeType() {
        // Badge drawables pair with the types by index: new to type2, best to type3, hot to type1.
        int[] badges = {R.drawable.type2, R.drawable.type3, R.drawable.type1};
        String[] types = {"new", "best", "hot"};
        for (int i = 0; i < types.length; i++) {
            View tag = LaunchWith("", "", types[i]).findViewById(R.id.tagType);
            assertEquals(badges[i], shadowOf(tag.getBackground()).getCreatedFromResId());
            assertEquals(types[i], ((TextView) tag).getText().toString());
        }
        // An empty badge makes the tag INVISIBLE, not GONE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, LaunchWith("", "", "").findViewById(R.id.tagType).getVisibility());
    }
}
