package com.welvolia.inhouseads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginInitTest extends AdsTestSupport {
    private static InHouseDataHelper Helper() {
        return InHouseDataHelper.GetInHouseDataHelper();
    }

    /**
     * Writes the saved rotation index under the file and key both named PREF_AMA_INDEX. commit
     * writes it synchronously, before Init runs.
     */
    private void SetIndex(int index) {
        game.getSharedPreferences(InHouseAdsPlugin.PREF_AMA_INDEX, Context.MODE_PRIVATE).edit().putInt(InHouseAdsPlugin.PREF_AMA_INDEX, index).commit();
    }

    @Test
    public void initialisationLoadsTheConfigAndCachesTheChosenCreative() throws Exception {
        Init(Config());
        // A successful start sends exactly videoads_init and then fullads_init to Unity. It also
        // caches the chosen puzzle creative's video and image, and asks the backend for the
        // country.
        assertEquals(Arrays.asList("videoads_init", "fullads_init"), UnityMessages());
        assertEquals("puzzle-video-1", Helper().nextAdsItemVar.campaign_id);
        File cache = new File(game.getFilesDir(), "AmaCP");
        assertTrue(new File(cache, "puzzle.mp4").isFile());
        assertTrue(new File(cache, "puzzle.png").isFile());
        assertTrue(backend.posts.stream().anyMatch(post -> post.startsWith("/getCountry ")));
    }

    @Test
    public void aRolloutBelowTheIdsNumberShowsNothing() throws Exception {
        JSONObject config = Config();
        // With roll_out lowered to 37, the test advertising id is left out: no creative is picked
        // and isInitial stays false.
        config.put("roll_out", 37);
        Init(config);
        assertNull(Helper().nextAdsItemVar);
        assertFalse(InHouseDataHelper.isInitial);
    }

    @Test
    public void aVariantForTheCountryWinsOverOthers() throws Exception {
        JSONObject config = Config();
        // Index 1 makes the racer the next item. Its first video variant gets roll_out 1, and with
        // the backend answering us, the racer's us variant is still the one picked.
        Variant(config, 1, "variants", 0).put("roll_out", 1);
        SetIndex(1);
        Init(config);
        assertEquals("racer-video-us", Helper().nextAdsItemVar.campaign_id);
    }

    @Test
    public void aCountryOutsideTheRegionLoadsNothing() throws Exception {
        JSONObject config = Config();
        // A region list that lacks the backend's us leaves nothing picked and downloads no media.
        config.put("region", "gb,fr");
        Init(config);
        assertNull(Helper().nextAdsItemVar);
        assertFalse(new File(game.getFilesDir(), "AmaCP/puzzle.mp4").exists());
    }

    @Test
    public void theOwnAndInstalledGamesAreSkipped() throws Exception {
        // Marks the puzzle as installed and appends two racer copies, one of them carrying this
        // game's own bundle id. After filtering, only the two plain racer entries remain, in
        // order.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzle";
        shadowOf(game.getPackageManager()).installPackage(installed);
        JSONObject config = Config();
        JSONArray items = config.getJSONArray("cross_items");
        items.put(new JSONObject(items.getJSONObject(1).toString()).put("bundle_id", "com.example.mygame"));
        items.put(new JSONObject(items.getJSONObject(1).toString()));
        Init(config);
        assertEquals(2, Helper().inHouseAdsData.cross_items.size());
        assertEquals("com.example.racer", Helper().inHouseAdsData.cross_items.get(0).bundle_id);
        assertEquals("com.example.racer", Helper().inHouseAdsData.cross_items.get(1).bundle_id);
    }

    @Test
    public void loop3WrapsTheIndex() throws Exception {
        JSONObject config = Config();
        // With type loop3, four items and a stored index of 3, the next item is the puzzle at
        // position 0 rather than the fourth item.
        config.put("type", "loop3");
        JSONArray items = config.getJSONArray("cross_items");
        items.put(new JSONObject(items.getJSONObject(1).toString()).put("bundle_id", "com.example.third"));
        items.put(new JSONObject(items.getJSONObject(1).toString()).put("bundle_id", "com.example.fourth"));
        SetIndex(3);
        Init(config);
        assertEquals("com.example.puzzle", Helper().nextAdsItem.bundle_id);
    }

    @Test
    public void anEmptyAdvertisingIdLoadsNoConfig() throws Exception {
        // The first field, the advertising id, is empty. No config is loaded and Unity gets no
        // message.
        InHouseAdsPlugin.ActiveUnity(";com.example.mygame;1.0;My Game;http://127.0.0.1:" + backend.getPort()
                + "/config.json;true;mobile;Google;Pixel 8;Android 15");
        Run(1000);
        assertNull(Helper().inHouseAdsData);
        assertTrue(UnityMessages().isEmpty());
    }

    @Test
    public void tooFewFieldsLoadNothingAndReportNullInit() throws Exception {
        // Passes only six of the ten fields. No config loads, and a later reward request logs
        // Cpro_Requestnull init as the first Unity message.
        InHouseAdsPlugin.ActiveUnity(ADS_ID + ";com.example.mygame;1.0;My Game;http://127.0.0.1:" + backend.getPort() + "/config.json;true");
        Run(1000);
        assertNull(Helper().inHouseAdsData);
        InHouseAdsPlugin.ShowRewardAds();
        assertEquals("Cpro_Requestnull init", UnityMessages().get(0));
    }
}
