package com.welvolia.inhouseads2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

// The game's side for the tests: a game activity as Unity's, and the plug-in's statics cleared
public abstract class AdsTestSupport {
    protected Activity game;

    @Before
    public void StartGame() {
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
        InHouseAdsPlugin.setContext(game);
    }

    protected static List<String> UnityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    protected static void Idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
