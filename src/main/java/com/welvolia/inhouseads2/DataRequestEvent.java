/*
 * Carries one ad event to the backend's initEvent as flat string fields, numbers and timestamps
 * included. The tests read keys of these same names, such as event_name, campaign_id and
 * event_params_received_game, back out of the posted JSON.
 */
package com.welvolia.inhouseads2;

// Body of the backend's initEvent: one ad event
public class DataRequestEvent {
    public String event_name;
    public String event_timestamp;
    public String event_previous_timestamp;
    public String event_params_received_game;
    /**
     * Both the config's CrossElement and this body have a field named cross_game_created_date.
     */
    public String cross_game_created_date;
    public String event_params_given_game;
    public String event_params_created_ads_date;
    public String event_params_asset;
    public String event_params_rollout;
    public String event_params_preview;
    public String event_params_creative_name;
    public String event_params_progress_time;
    public String event_params_progress_percent;
    public String device_category;
    public String device_mobile_brand_name;
    public String device_mobile_model_name;
    public String device_operating_system;
    public String device_operating_system_version;
    public String device_advertising_id;
    public String device_language;
    public String ip_address;
    public String app_info_version;
    public String platform;
    public String user_id;
    /**
     * Filled with the country that getCountry returns (us in the tests).
     */
    public String geo_country;
    public String event_params_original_url;
    public String campaign_id;
}
