package com.welvolia.inhouseads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest extends AdsTestSupport {
    @Test
    public void theBannerOverlayShowsReportsItsClickAndMovesOnToTheNextBanner() throws Exception {
        // The sample's first item is the puzzle, so its GIF banner shows first and is reported as
        // bannerads_show with that banner's campaign id.
        Init(Config());
        InHouseAdsPlugin.ShowBannerAds();
        Run(1500);
        ImageView gif = game.findViewById(R.id.banner);
        assertTrue(gif.isShown());
        assertNotNull(gif.getDrawable());
        assertEquals("puzzle-banner-1", BackendEvent("bannerads_show").getString("campaign_id"));

        // getNextStartedActivity pops intents in order, so the market link comes from the banner
        // click and the publisher page from the info button.
        gif.performClick();
        assertEquals("market://details?id=com.example.puzzle", shadowOf(game).getNextStartedActivity().getDataString());
        game.findViewById(R.id.buttonInforAdNetwork).performClick();
        assertEquals("https://publisher.example/", shadowOf(game).getNextStartedActivity().getDataString());
        // Gives the click's track request and its bannerads_click post real time to reach the
        // backend before they are checked.
        Run(300);
        assertTrue(backend.posts.contains("/track/puzzle "));
        assertEquals("com.example.puzzle", BackendEvent("bannerads_click").getString("event_params_received_game"));

        // the next banner is the racer's, streamed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // idleFor moves only the main looper's timers, while the racer image download needs real
        // time, so Run follows it.
        Run(1500);
        ImageView image = game.findViewById(R.id.bannerImageView);
        assertTrue(image.isShown());
        assertNotNull(image.getDrawable());
        // The streamed banner shows in the image view while the GIF view is hidden.
        assertFalse(game.findViewById(R.id.banner).isShown());
        // Exactly three events, in this order: the click adds no second show, and the switch to
        // the next banner adds one.
        assertEquals(Arrays.asList("bannerads_show", "bannerads_click", "bannerads_show"), BackendEvents());
        assertEquals("racer-banner-1", BackendEvent("bannerads_show").getString("campaign_id"));
    }

    @Test
    public void theFullScreenBannerShowsItsImageAndReportsItsClick() throws Exception {
        Init(Config());
        InHouseAdsPlugin.ShowBannerFullAds();
        // Launch builds the activity from the intent that the full-screen request started on the
        // game.
        InHouseVideoActivity ad = Launch();
        ImageView image = ad.findViewById(R.id.backgroundImageView);
        assertTrue(image.isShown());
        AssertShownAfterTwoSeconds(ad.findViewById(R.id.buttonCloseBottom));

        // Clicking the image opens the market link and finishes the ad activity. The click event
        // carries the full banner's own campaign id.
        image.performClick();
        assertEquals("market://details?id=com.example.puzzle", shadowOf(game).getNextStartedActivity().getDataString());
        Run(300);
        assertEquals("puzzle-full-1", BackendEvent("bannerads_full_click").getString("campaign_id"));
        assertEquals("com.example.puzzle", BackendEvent("bannerads_full_click").getString("event_params_received_game"));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void aStreamingFullScreenBannerShowsOnceDownloaded() throws Exception {
        // Stores index 1 under the full-banner preference, so the racer, the second item, supplies
        // the full banner.
        game.getSharedPreferences(InHouseBannerFull.PREF_AMA_BANNER_FULL_INDEX, 0).edit().putInt(InHouseBannerFull.PREF_AMA_BANNER_FULL_INDEX, 1).commit();
        Init(Config());
        InHouseAdsPlugin.ShowBannerFullAds();
        InHouseVideoActivity ad = Launch();
        View background = ad.findViewById(R.id.background);
        // RunUntil polls at most 1000 times with 10 ms each, so a download still unfinished after
        // about ten seconds fails the assertion that follows.
        RunUntil(background::isShown);
        assertTrue(background.isShown());
        assertNotNull(background.getBackground());
        assertEquals("racer-full-1", InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar.campaign_id);
    }

    @Test
    public void aFullScreenBannerAskedForBeforeInitialisationShowsOnceAskedAgain() throws Exception {
        // Asked for before ActiveUnity has loaded any config. Only the request made after Init has
        // to launch an activity whose image shows.
        InHouseAdsPlugin.ShowBannerFullAds();
        Init(Config());
        InHouseAdsPlugin.ShowBannerFullAds();
        assertTrue(Launch().findViewById(R.id.backgroundImageView).isShown());
    }

    @Test
    public void aFullScreenBannerWithoutImageShowsTheNoMediaScreen() throws Exception {
        game.getSharedPreferences(InHouseBannerFull.PREF_AMA_BANNER_FULL_INDEX, 0).edit().putInt(InHouseBannerFull.PREF_AMA_BANNER_FULL_INDEX, 1).commit();
        JSONObject config = Config();
        // The racer's full banner, at index 1 of variants_banner, loses its image link. After a
        // second of looper time the activity shows the no_ads_icon screen instead.
        Variant(config, 1, "variants_banner", 1).put("image_link", "");
        Init(config);
        InHouseAdsPlugin.ShowBannerFullAds();
        InHouseVideoActivity ad = Launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ad.findViewById(R.id.no_ads_icon).isShown());
    }

    @Test
    public void theOlderOverlayAnimatesAGifAndReportsItsClick() throws Exception {
        Init(Config());
        // Sets the current banner by hand to the puzzle's first banner variant so that the click
        // has a game to open. The older overlay is then called directly with a local GIF,
        // bypassing the plug-in's choice.
        CrossElement puzzle = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(0);
        InHouseDataHelper.GetInHouseDataHelper().currentBannerItem = puzzle;
        InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar = puzzle.variants_banner.get(0);

        InHouseBannerActivity.getInstance(0).ShowBannerAds(new File(folder, "puzzle_banner.gif").getPath());
        GifImageView gif = game.findViewById(R.id.banner);
        assertTrue(gif.isShown());
        // The bitmap shown now and the one shown after 600 ms of looper time must differ, which
        // shows that GifImageView posted at least one more frame.
        Bitmap first = ((BitmapDrawable) gif.getDrawable()).getBitmap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(first.sameAs(((BitmapDrawable) gif.getDrawable()).getBitmap()));

        gif.performClick();
        assertEquals("market://details?id=com.example.puzzle", shadowOf(game).getNextStartedActivity().getDataString());
        Run(300);
        assertTrue(BackendEvents().contains("bannerads_click"));
    }

    @Test
    public void theBannerTakesTheCountrysAdsType1AndTheFullScreenBannerAdsType2() throws Exception {
        JSONObject config = Config();
        // The puzzle's type-1 banner is marked others, and a copy marked us is appended at index
        // 2. Because the backend answers us, the copy is chosen, while the full-screen pick still
        // takes the type-2 variant at index 1.
        Variant(config, 0, "variants_banner", 0).put("region_ads", "others");
        config.getJSONArray("cross_items").getJSONObject(0).getJSONArray("variants_banner")
                .put(new JSONObject(Variant(config, 0, "variants_banner", 0).toString()).put("region_ads", "us").put("campaign_id", "puzzle-banner-us"));
        Init(config);
        InHouseAdsPlugin.ShowBannerAds();
        Run(500);
        assertEquals("puzzle-banner-us", InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar.campaign_id);
        assertEquals("puzzle-full-1", InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar.campaign_id);
    }

    @Test
    public void aConfigWithoutFullScreenBannersInitialises() throws Exception {
        JSONObject config = Config();
        // Removes index 1, the full-screen banner, from both sample items. Init still sends the
        // same two Unity messages and picks a video, and the full banner variant stays null.
        for (int i = 0; i < 2; i++) {
            JSONArray banners = config.getJSONArray("cross_items").getJSONObject(i).getJSONArray("variants_banner");
            banners.remove(1);
        }
        Init(config);
        assertEquals(Arrays.asList("videoads_init", "fullads_init"), UnityMessages());
        assertNotNull(InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar);
        assertNull(InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar);
    }
}
