/*
 * Copies one creative's JSON object into typed public fields, using one opt call per key. An
 * absent key therefore gives 0, false or an empty string instead of an exception. Nothing here
 * checks ranges or links.
 */
package com.welvolia.inhouseads2;

import org.json.JSONObject;

// One creative of a promoted game: ads_type 0 video or interstitial, 1 banner, 2 full-screen banner
public class CrossElementVariant {
    public int ads_type;
    public int roll_out;
    public int time_show;
    public int vleft;
    public int vtop;
    public int vright;
    public int vbottom;
    public int type_install_animation;
    public boolean loop_video;
    public boolean banner_at_end;
    public float time_show_close;
    public String region_ads;
    public String loading_type;
    public String video_link;
    public String image_link;
    public String icon_link;
    public String app_link;
    public String market_link;
    public String close_location;
    public String badge_type;
    public String created_ads_date;
    public String campaign_id;
    public String creative_name;

    public CrossElementVariant(JSONObject json) {
        ads_type = json.optInt("ads_type");
        roll_out = json.optInt("roll_out");
        time_show = json.optInt("time_show");
        vleft = json.optInt("vleft");
        vtop = json.optInt("vtop");
        vright = json.optInt("vright");
        vbottom = json.optInt("vbottom");
        type_install_animation = json.optInt("type_install_animation");
        loop_video = json.optBoolean("loop_video");
        banner_at_end = json.optBoolean("banner_at_end");
        // A missing key gives 0, and the double is narrowed to float. The sample's 2 holds the
        // close button back for two seconds, as AssertShownAfterTwoSeconds checks at 1.9 s and
        // again at 2.1 s.
        time_show_close = (float) json.optDouble("time_show_close", 0);
        // Matched against the device's country. The tests use a country code such as us or the
        // word others, and a variant marked for the country is chosen over one marked others.
        region_ads = json.optString("region_ads");
        loading_type = json.optString("loading_type");
        // The cache file name is the part of this link after its last slash, as FileUtilities
        // derives it; puzzle.mp4 is one such name in the sample.
        video_link = json.optString("video_link");
        image_link = json.optString("image_link");
        icon_link = json.optString("icon_link");
        app_link = json.optString("app_link");
        market_link = json.optString("market_link");
        close_location = json.optString("close_location");
        badge_type = json.optString("badge_type");
        created_ads_date = json.optString("created_ads_date");
        campaign_id = json.optString("campaign_id");
        creative_name = json.optString("creative_name");
    }
}
