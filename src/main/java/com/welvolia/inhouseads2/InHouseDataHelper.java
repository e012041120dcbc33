/*
 * Holds the state that the plug-in's parts share: a static context and flags, plus a lazily built
 * singleton with the parsed config, the creatives chosen for each kind of ad, and progress
 * counters. Because these statics outlive a test, AdsTestSupport resets s_instance, isInitial and
 * advertisingId before each one.
 */
package com.welvolia.inhouseads2;

import android.content.Context;

// The state that the plug-in, the banners and the ad activity share
public class InHouseDataHelper {
    public static final int MINIMUM_API_SUPPORT = 16;
    public static Context mContext;
    public static String advertisingId = "";
    public static boolean isInitial = false;

    /**
     * Package-private, so that tests in the same package can set it to null.
     */
    static InHouseDataHelper s_instance;

    public InHouseCrossData inHouseAdsData;

    public CrossElement currentVideoItem;
    public CrossElementVariant currentVideoItemVar;
    /**
     * After initialisation this holds the item picked and cached for the next video ad. It stays
     * null when the roll-out or region rules pick nothing, as PluginInitTest checks.
     */
    public CrossElement nextAdsItem;
    public CrossElementVariant nextAdsItemVar;
    public CrossElement currentBannerItem;
    public CrossElementVariant currentBannerItemVar;
    public CrossElement currentBannerFullItem;
    public CrossElementVariant CurrentBannerFullItemVar;

    public long Ads_Process_Time = 0;
    public int Ads_Process_Percent = 0;
    public String event_previous_timestamp = "";

    /**
     * Creates the instance on the first call and returns that same instance until s_instance is
     * cleared.
     */
    public static InHouseDataHelper GetInHouseDataHelper() {
        if (s_instance == null)
            s_instance = new InHouseDataHelper();
        return s_instance;
    }
}
