package com.welvolia.inhouseads2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import adbackend.AdBackend;

// The game's side for the tests: Unity's game activity, the stand-in ad backend on a free port
// serving the sample creatives, and the plug-in's statics cleared between tests
public abstract class AdsTestSupport {
    protected static final String ADS_ID = "38a1c2e4-7b9d-4f00-9e1a-5c3b2d1e0f77";
    protected Activity game;
    protected AdBackend backend;
    protected File folder;

    @Before
    public void StartGame() throws IOException {
        // Every static the plug-in keeps is cleared here; otherwise one test's state would leak
        // into the next.
        InHouseAdsPlugin.s_instance = null;
        InHouseDataHelper.s_instance = null;
        InHouseDataHelper.isInitial = false;
        InHouseDataHelper.advertisingId = "";
        InHouseBanner.s_instance = null;
        InHouseBanner.mContext = null;
        InHouseBannerFull.s_instance = null;
        InHouseVideoActivity.amaActionCallback = null;
        InHouseBannerActivity.amaActionCallback = null;
        TimerScheduler.s_instance = null;
        InHouseAdsPlugin.errorEventCallBack = "";
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // The plug-in's context is set before any test calls it.
        InHouseAdsPlugin.setContext(game);

        // The samples are copied to a temp folder so tests can add test.json without touching
        // stubs/ads.
        folder = Files.createTempDirectory("ads").toFile();
        for (File file : new File("stubs/ads").listFiles()) Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        // Port 0 takes a free port, and the tests expect the country "us".
        backend = new AdBackend(0, folder, "us");
    }

    // An ad's progress thread runs on after the ad closes: it ends within its own test
    @After
    public void StopBackend() throws InterruptedException {
        // Waits for threads still running ad activity code, so they finish before the next test
        // clears the statics.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(thread.getStackTrace()).contains("InHouseVideoActivity")) thread.join();
        }
        // Runs pending main-looper work before the backend stops.
        shadowOf(Looper.getMainLooper()).idle();
        backend.stop();
    }

    // The sample config, its links pointed at this backend
    protected JSONObject Config() throws Exception {
        String sample = new String(Files.readAllBytes(new File(folder, "config.json").toPath()), StandardCharsets.UTF_8);
        // The sample's links name port 8765, so they are pointed at this backend's port.
        return new JSONObject(sample.replace("127.0.0.1:8765", "127.0.0.1:" + backend.getPort()));
    }

    protected static JSONObject Variant(JSONObject config, int item, String list, int index) throws Exception {
        return config.getJSONArray("cross_items").getJSONObject(item).getJSONArray(list).getJSONObject(index);
    }

    // ActiveUnity as Unity calls it, with this config, then the time its downloads take
    protected void Init(JSONObject config) throws Exception {
        // Served as test.json so config.json stays as shipped.
        Files.write(new File(folder, "test.json").toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        InHouseAdsPlugin.ActiveUnity(ADS_ID + ";com.example.mygame;1.0;My Game;http://127.0.0.1:" + backend.getPort()
                + "/test.json;true;mobile;Google;Pixel 8;Android 15");
        // 1.5 s of real time covers the sample's downloads.
        Run(1500);
    }

    // The ad activity that the plug-in started, launched as Android does
    protected InHouseVideoActivity Launch() throws InterruptedException {
        // Gives the plug-in time to call startActivity.
        Run(300);
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(InHouseVideoActivity.class, intent).setup().get();
    }

    protected static List<String> UnityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg.replace("InHouseCrossPromotion.LogEvent: ", ""));
        return messages;
    }

    // The event names that the backend's initEvent got
    protected List<String> BackendEvents() throws Exception {
        List<String> events = new ArrayList<>();
        // Iterates over a copy, since the backend may still be adding posts.
        for (String post : new ArrayList<>(backend.posts)) {
            // 11 is the length of "/initEvent ", with its trailing space.
            if (post.startsWith("/initEvent ")) events.add(new JSONObject(post.substring(11)).getString("event_name"));
        }
        return events;
    }

    // The last initEvent of that name that the backend got
    protected JSONObject BackendEvent(String name) throws Exception {
        JSONObject event = null;
        for (String post : new ArrayList<>(backend.posts)) {
            // The plain text match needs compact JSON, with no space after the colon.
            if (post.startsWith("/initEvent ") && post.contains("\"event_name\":\"" + name + "\"")) event = new JSONObject(post.substring(11));
        }
        // Null when no such event arrived.
        return event;
    }

    // A close button that time_show_close (2 s) holds back
    protected static void AssertShownAfterTwoSeconds(View close) {
        // 1.9 s hidden and 2.1 s shown brackets the 2-second delay; only the main looper moves,
        // because the delay is posted there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(close.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(close.isShown());
    }

    // Real time for the plug-in's threads and downloads, the main looper's clock in step with it
    protected static void Run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    protected static void RunUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 × 10 ms = 10 s. It returns silently on timeout, so callers assert
        // afterwards.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Run(10);
    }
}
