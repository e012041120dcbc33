/*
 * Turns one entry of the config's cross_items array into a promoted game: three strings plus two
 * creative lists, both built by ReadVariants. A missing key leaves a string empty through
 * optString. A missing or non-array list gives an empty list rather than null, so callers can loop
 * over either list without a check.
 */
package com.welvolia.inhouseads2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

// One promoted game: its video and interstitial creatives (variants) and its banners (variants_banner)
public class CrossElement {
    public String bundle_id;
    public String app_name;
    public String cross_game_created_date;
    public ArrayList<CrossElementVariant> variants;
    public ArrayList<CrossElementVariant> variants_banner;

    public CrossElement(JSONObject json) {
        bundle_id = json.optString("bundle_id");
        app_name = json.optString("app_name");
        cross_game_created_date = json.optString("cross_game_created_date");
        variants = ReadVariants(json.optJSONArray("variants"));
        variants_banner = ReadVariants(json.optJSONArray("variants_banner"));
    }

    /**
     * Keeps the JSON order, so index i of the list is index i of the array; the tests' Variant
     * helper relies on this when it edits a creative by position.
     */
    private static ArrayList<CrossElementVariant> ReadVariants(JSONArray array) {
        ArrayList<CrossElementVariant> list = new ArrayList<CrossElementVariant>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new CrossElementVariant(array.optJSONObject(i)));
        }
        return list;
    }
}
