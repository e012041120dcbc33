/*
 * Parses the whole downloaded config into typed fields plus one CrossElement for each cross_items
 * entry. Every value is read with an opt getter, so an absent key becomes false, an empty string
 * or 0 instead of an error. A partial or empty config therefore still constructs.
 */
package com.welvolia.inhouseads2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

// The downloaded config: each field is read from the JSON key of the same name
public class InHouseCrossData {
    public boolean isInitial;
    public String region;
    public String check_ip_link;
    public String server_link;
    public String index_update;
    /**
     * In PluginInitTest, lowering this to 37 leaves the test advertising id with no creative
     * chosen.
     */
    public int roll_out;
    public String caps_type;
    public int caps;
    /**
     * The tests set loop3 here. With four items and a stored index of 3, the next item becomes the
     * first one, the puzzle.
     */
    public String type;
    /**
     * optDouble with a default of 0, narrowed to float, so fractional seconds survive.
     */
    public float time_delay_show;
    public int time_wait_ads;
    /**
     * The example host waits 2.5 s after a Show call to cover the sample's 2 s here for a cached
     * creative's video.
     */
    public float time_wait_video;
    public ArrayList<CrossElement> cross_items = new ArrayList<CrossElement>();

    public InHouseCrossData(JSONObject json) {
        isInitial = json.optBoolean("isInitial");
        region = json.optString("region");
        check_ip_link = json.optString("check_ip_link");
        server_link = json.optString("server_link");
        index_update = json.optString("index_update");
        roll_out = json.optInt("roll_out");
        caps_type = json.optString("caps_type");
        caps = json.optInt("caps");
        type = json.optString("type");
        time_delay_show = (float) json.optDouble("time_delay_show", 0);
        time_wait_ads = json.optInt("time_wait_ads");
        time_wait_video = (float) json.optDouble("time_wait_video", 0);

        // A missing cross_items key leaves the list empty rather than null, because the list is
        // created where it is declared.
        JSONArray items = json.optJSONArray("cross_items");
        for (int i = 0; items != null && i < items.length(); i++) {
            cross_items.add(new CrossElement(items.optJSONObject(i)));
        }
    }
}
