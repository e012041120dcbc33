/*
 * Runs in-house cross-promotion ads for a Unity game on Android, as one shared instance.
 * ActiveUnity parses a semicolon-separated string from Unity into static app and device fields,
 * then InitialAds fetches a JSON config on a background task. The config passes an optional IP
 * country check, a per-device rollout bucket taken from digits of the advertising id, and a
 * frequency cap kept in SharedPreferences. It then drops apps already installed, picks a cross
 * item by a rotating index and a variant by roll_out weight, and preloads that variant's image and
 * video into local files. A show request promotes the preloaded item, waits time_delay_show if
 * set, and starts InHouseVideoActivity with a semicolon-joined parameter string. Ad data is shared
 * through the InHouseDataHelper singleton, and every async request finds its callback in
 * mapCallback by a counter id; lifecycle events are posted to the config's server and forwarded to
 * Unity.
 */
package com.welvolia.inhouseads2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AmaActionCallback methods near the end receive ad lifecycle events. Each one logs, posts an
 * event through RequestDataEventApi or RequestDataBannerApi, and most forward an event name to
 * Unity. Some also change adsStatus or re-run config processing to prepare the next ad.
 */
public class InHouseAdsPlugin implements AmaActionCallback {
    public static final String PREF_AMA_PREFNAME = "AmaCP_Pref";
    public static final String PREF_AMA_INITIAL = "AmaCP_Initialed";
    /**
     * SetCacheInt and GetCacheInt use a key both as the preferences file name and as the entry
     * name, so each of these constants is its own small preferences file. The index stored here is
     * the rotation position into the filtered cross_items list. OnShowInHouseAds raises it by one
     * on each show, and ProcessingFilterCrossAds wraps it.
     */
    public static final String PREF_AMA_INDEX = "AmaCP_Index";
    public static final String PREF_AMA_IMAGE_CACHE = "AmaCP_Image";
    public static final String PREF_AMA_VIDEO_CACHE = "AmaCP_Video";
    /**
     * Holds the epoch seconds of the last show as a decimal string. OnShowInHouseAds writes it and
     * ProcessInHouseConfig parses it with Long.parseLong for the caps check. When nothing is
     * stored, the default "0" makes the first check pass.
     */
    public static final String PREF_AMA_CAPS_CACHE = "AmaCP_Cap_Cache";
    /**
     * The config's index_update is appended to this prefix, so a new index_update value starts
     * with no stored bucket. Each device then draws its in-house or not-used bucket again.
     */
    public static final String PREF_AMA_ADSTYPE = "AmaCP_AdsType_";

    public static final String PREF_AMA_IMPRESS_TIME_ = "AmaCP_Impress_Time_";


    /**
     * Used only by ReportInitialize, for the addInstalled call. Event, country and click reports
     * go to the server_link taken from the downloaded config.
     */
    public static final String SERVER_LINK = "https://cross-promotion.example/";

    public static final String TAG = "AmaCP";
    /**
     * Every preference, file, intent and connectivity call reads this static context. setContext
     * or ActiveUnity must therefore run before any of them, or they fail on a null context.
     */
    public static Context mContext;

    static InHouseAdsPlugin s_instance;
    /**
     * Default address for the country lookup. CheckCountryAllowShowAds replaces it with the
     * config's check_ip_link when that field is non-empty. The response is read as a JSON object
     * with a countryCode field.
     */
    public static String CHECK_IP_LINK = "http://203.0.113.24:8081/geoip?pass=YOUR_PASSWORD";
    /**
     * Static device and app fields, filled mostly by ActiveUnity and copied into every event sent
     * by RequestEventApi. An empty advertisingId blocks InitialAdsInternal and the show path in
     * ShowAdsInternal.
     */
    private static String advertisingId = "";
    private static boolean isShowLog = true;
    public static String currentBundleId = "com.example.test";
    private static String currentAppName = "test";
    private static String currentVersion = "1.0";
    private static String configLink = "";
    private static String deviceCategory = "";
    private static String deviceMobileBrandName = "";
    private static String deviceMobileModelName = "";
    private static String deviceMobileOsHardware = "";
    /**
     * RequestEventApi splits this value at its first space into system name and version. The
     * default keeps a space so the split gives two parts: "Android null" becomes "Android" and
     * "null".
     */
    private static String deviceOperatingSystem = "Android null";
    private static String deviceOperatingSystemVersion = "";
    private static String device_language = "";
    private static String ipAddress = "";
    private static String userId = "";
    private static String geo_country = "";
    /**
     * Error text waiting to be sent. UnityCallBack and OnInitAdsFail append it to the next Unity
     * message and then clear it, so each error is reported once.
     */
    public static String errorEventCallBack = "";
    /**
     * Chooses which request, failure and success callbacks fire, and which item
     * RequestDataEventApi reports on. RequestShowAds sets it.
     */
    public AdsType adsTypeCurrent = AdsType.RewardVideoAds;
    /**
     * Digit table for GetNumber. A character's index in this array equals its digit value, so '7'
     * maps to 7.
     */
    char[] listNumberStr = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * Name of the Unity object that UnityCallBack sends LogEvent messages to.
     */
    private String unityProxyObjectName = "InHouseCrossPromotion";
    private boolean useUnity = true;
    /**
     * Records the config outcome. It is NotLoadingFinish while the config is being fetched, then
     * InHouse or NotUse once ProcessInHouseConfig has the rollout bucket.
     */
    private CRAds crAds = CRAds.NotInitial;
    /**
     * Show state machine. ShowAdsInternal moves it from None to AdsCallShow, and OnShowInHouseAds
     * moves it from AdsCallShow to AdsInShow. The init, failure and request-success callbacks and
     * Reset return it to None, which allows the next request.
     */
    private AdsStatus adsStatus = AdsStatus.None;
    /**
     * Epoch seconds taken when the last show was requested. ProcessShowInHouseAds compares it with
     * time_wait_ads to decide whether to give up.
     */
    private long timeBeginCallShowAd = 0;
    private String urlConfig = "";
    /**
     * Positions 1 to 3 of the parameter string. Each holds a local file path once caching
     * succeeds, a remote URL in the streaming path of PreloadData, or an empty string.
     */
    private String finalVideoLink = "";
    private String finalImageLink = "";
    private String finalIconLink = "";
    /**
     * Load flags read by ProcessShowInHouseAds to choose between showing now and waiting for the
     * video. ResetLoadVariable clears them before each new variant is chosen.
     */
    private boolean isLoadImageCrossSuccess = false;
    private boolean isLoadVideoCrossSuccess = false;
    private boolean isLoadIconCrossSuccess = false;
    /**
     * Set once the config fetch has started, so later InitialAds calls do nothing. Only Reset
     * clears it.
     */
    private boolean isCalledLoadingConfig = false;
    private boolean isCallShowAds = false;
    /**
     * True when the config has no global region, meaning any country passes the IP check.
     */
    private boolean isCountryCanShow = false;
    /**
     * Lower-case country code from the IP lookup. It stays empty until that lookup answers, and
     * while it is empty ProcessingFilterCrossAds does not filter variants by country.
     */
    public String country = "";
    private InHouseCrossData inHouseAdsData;
    private CrossElement currentVideoItem;
    private CrossElementVariant currentVideoItemVar;
    /**
     * Source of request ids. AddCallbackToCollection raises it before storing, so the ids run "1",
     * "2", "3" and so on, and none is given out twice.
     */
    private int countCallback = 0;
    /**
     * Maps a request id to its callback. onPostExecute looks up its own id here, and entries are
     * removed only when Reset clears the whole map. A request that finishes after Reset finds no
     * entry, so its callback does not run.
     */
    private HashMap<String, AmaResponse> mapCallback = new HashMap<String, AmaResponse>();
    /**
     * Maps a cached image path to its cached video path. It is rebuilt to a single pair after each
     * video download in OnCompleteLoadImage, with the key "0" when there is no image.
     */
    public HashMap<String, String> mapCacheImage = new HashMap<>();

    //region Some Utility
    public static void setContext(Context ctx) {
        // The context is stored here and also in InHouseDataHelper. The helper singleton is
        // created before its static context is assigned, so both classes read the same activity.
        mContext = ctx;
        InHouseDataHelper.GetInHouseDataHelper();
        InHouseDataHelper.mContext = ctx;
    }

    /**
     * Created lazily on first use. The static entry points all reach instance state through this
     * call.
     */
    public static InHouseAdsPlugin getInstance() {
        if (s_instance == null)
            s_instance = new InHouseAdsPlugin();
        return s_instance;
    }

    /**
     * Clears per-show state: callbacks, load flags, the chosen item and variant, the config
     * reference and the show status. Because isCalledLoadingConfig becomes false, a later
     * InitialAds call fetches the config again. Static device fields, urlConfig and the
     * InHouseDataHelper fields are left as they are.
     */
    public void Reset() {
        mapCallback.clear();
        isLoadImageCrossSuccess = false;
        isLoadVideoCrossSuccess = false;
        isLoadIconCrossSuccess = false;
        isCallShowAds = false;
        inHouseAdsData = null;
        currentVideoItem = null;
        currentVideoItemVar = null;
        isCalledLoadingConfig = false;
        adsStatus = AdsStatus.None;
        mapCacheImage = new HashMap<>();
    }

    public static void SetCurrentBundleId(String bundleId) {
        currentBundleId = bundleId;
    }

    public static void SetCurrentAppName(String appName) {
        currentAppName = appName;
    }

    public static void SetCurrentVersion(String version) {
        currentVersion = version;
    }

    /**
     * The id is copied into the helper too, and getInstance makes sure the plugin instance exists
     * before any show request arrives.
     */
    public static void SetAdsId(String _adsId) {
        advertisingId = _adsId;
        InHouseDataHelper.GetInHouseDataHelper().advertisingId = advertisingId;
        getInstance();
        ShowLog("AdvertiseId:" + advertisingId);
    }

    /**
     * Unity entry point. The parameter is a semicolon list: 0 advertising id, 1 bundle id, 2
     * version, 4 config name or URL, 5 log flag, and 6 to 9 device category, brand, model and OS.
     * Part 3 is not read; the app name comes from the manifest instead. Any exception, including a
     * list with fewer than ten parts, is caught and stored as the error text "null init", after
     * the fields before the failing read have been set. The method returns 1 in every case.
     */
    public static int ActiveUnity(String param) {
        Log.e(TAG, "UNITY ActiveUnity: ");
        try {
            Context ctx = UnityPlayer.currentActivity;
            setContext(ctx);
            String[] parts = param.split(";");
            // A list of five parts or fewer skips setup and config loading completely, so the
            // plugin stays uninitialised.
            if (parts != null && parts.length > 5) {
                getInstance().useUnity = true;
                advertisingId = parts[0];

                currentBundleId = parts[1];
                currentVersion = parts[2];
                currentAppName = getApplicationName(mContext);
                configLink = parts[4];
                // A bare config name becomes a CDN path; for example "game.json" becomes the fixed
                // config base plus "game.json". InitialAds repeats this test, and a value that
                // already holds "http" passes through unchanged.
                if (!configLink.contains("http"))
                    configLink = "https://cdn.example/config/" + parts[4];
                String isLog = parts[5];

                deviceCategory = parts[6];
                deviceMobileBrandName = parts[7];
                deviceMobileModelName = parts[8];
                deviceOperatingSystem = parts[9];
                device_language = Locale.getDefault().getLanguage();
                ipAddress = getLocalIpAddress();
                // ANDROID_ID is sent as user_id in every event.
                userId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

                InHouseDataHelper.GetInHouseDataHelper().advertisingId = advertisingId;

                // The match is a case-insensitive contains test, so "True" and "TRUE" turn logging
                // on and any other text turns it off.
                if (isLog.toLowerCase().contains("true"))
                    SetLog(true);
                else
                    SetLog(false);

                Log.e(TAG, "AmaCP init 2 " + configLink);
                InitialAds(configLink);
            }
        } catch (Exception e) {
            errorEventCallBack = "null init";
        }


        // Runs whether or not parsing succeeded, so the cache folder exists as long as a context
        // was set.
        if (mContext != null) {
            FileUtilities.MakeSureDirectoryExists(mContext);
        }
        return 1;
    }

    /**
     * Walks every network interface and returns the first non-loopback address without a colon,
     * meaning an IPv4 address. The IPv6 branch, which cuts a %zone suffix and upper-cases the
     * address, applies only when useIPv4 is false. With no match or any exception the result is an
     * empty string.
     */
    public static String getLocalIpAddress() {
        String ip = "";
        try {
            Boolean useIPv4 = true;
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4;
                        isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%');
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return ip;
    }

    /**
     * A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used;
     * otherwise the resource string is looked up.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    //endregion

    //region Initial
    public static void InitialAds(String url) {
        // Adds the same CDN prefix as ActiveUnity to names without "http", so callers may pass
        // either a name or a full URL.
        String urlConfig = url;
        if (!url.contains("http")) {
            urlConfig = "https://cdn.example/config/" + url;
        }
        getInstance().InitialAdsInternal(urlConfig);
    }

    /**
     * Static show entry points for Unity. Each one sets adsTypeCurrent through RequestShowAds
     * before anything else runs.
     */
    public static void ShowRewardAds() {
        getInstance().RequestShowAds(AdsType.RewardVideoAds);
    }

    public static void ShowIntertitialAds() {
        getInstance().RequestShowAds(AdsType.IntertitialAds);
    }

    public static void ShowBannerAds() {
        getInstance().RequestShowAds(AdsType.BannerAds);
    }

    public static void ShowBannerFullAds() {
        getInstance().RequestShowAds(AdsType.BannerFullAds);
    }

    /**
     * Starts a show attempt. It records the request time and, if no show is in progress, moves to
     * AdsCallShow. With an advertising id it then runs ProcessShowInHouseAds, which either
     * launches the ad or reports failure. The checks that follow report a failure through
     * OnRequestAdsFail when data, item, variant or initialisation is missing.
     */
    private void ShowAdsInternal() {
        timeBeginCallShowAd = System.currentTimeMillis() / 1000;
        isCallShowAds = true;
        if (adsStatus == AdsStatus.None) {
            adsStatus = AdsStatus.AdsCallShow;
            if (!advertisingId.isEmpty())
                ProcessShowInHouseAds();
        }
        // After OnCloseAds calls Reset, urlConfig keeps its value while isCalledLoadingConfig is
        // false. The next show therefore returns here with the status set back to None and skips
        // the validation checks below.
        if (!advertisingId.isEmpty() && urlConfig.length() > 1 && !isCalledLoadingConfig) {
            adsStatus = AdsStatus.None;
            return;
        } else {
            //region Validate
            if (inHouseAdsData == null) {
                errorEventCallBack = "null inHouseAdsData";
                OnRequestAdsFail();
                return;
            }  //Khong co data dau ve ads may
            if (currentVideoItem == null) {
                errorEventCallBack = "null currentAdsItem";
                OnRequestAdsFail();
                return;
            }      //Random xong khong tim dc ads
            if (currentVideoItemVar == null) {
                errorEventCallBack = "null currentAdsItemVar";
                OnRequestAdsFail();
                return;
            } //Random xong khong tim dc ads
            if (!InHouseDataHelper.GetInHouseDataHelper().isInitial) {
                errorEventCallBack = "isInitial = false";
                OnRequestAdsFail();
                return;
            } // Ko du dieu kien (roll , region, capped, ko co DATA tren server)
            //endregion
        }
    }

    /**
     * Banner types go straight to the banner singletons. Video types first promote the preloaded
     * next item and variant to current, both in the helper and in this instance, so
     * ProcessShowInHouseAds and GetParametersInfo see the ad chosen during preload.
     */
    public void RequestShowAds(AdsType adsType) {
        adsTypeCurrent = adsType;
        if (adsType == AdsType.BannerAds) {
            InHouseBanner.getInstance().InitDataBanner(mContext);
        } else if (adsType == AdsType.BannerFullAds) {
            InHouseBannerFull.getInstance().ShowBannerAdsFull();
        } else {
            InHouseDataHelper.GetInHouseDataHelper().currentVideoItem = InHouseDataHelper.GetInHouseDataHelper().nextAdsItem;
            InHouseDataHelper.GetInHouseDataHelper().currentVideoItemVar = InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar;

            currentVideoItem = InHouseDataHelper.GetInHouseDataHelper().currentVideoItem;
            currentVideoItemVar = InHouseDataHelper.GetInHouseDataHelper().currentVideoItemVar;

            CallShowAdsFromApp();
        }
    }

    /**
     * Fires the request callback first, so the Cpro_Request event is posted even when the device
     * API level is below MINIMUM_API_SUPPORT and nothing is shown. A time_delay_show of at least
     * 0.1 seconds defers ShowAdsInternal; smaller values show at once.
     */
    public void CallShowAdsFromApp() {
        if (adsTypeCurrent == AdsType.IntertitialAds) {
            OnInterstitialRequest();
        } else if (adsTypeCurrent == AdsType.RewardVideoAds) {
            OnRewardVideoRequest();
        }

        int version = Build.VERSION.SDK_INT;
        if (version >= InHouseDataHelper.GetInHouseDataHelper().MINIMUM_API_SUPPORT) {
            boolean isShowImmediate = true;
            float timedelay = 0f;

            if (inHouseAdsData != null && inHouseAdsData.time_delay_show >= 0.1f) {
                timedelay = inHouseAdsData.time_delay_show;
                isShowImmediate = false;
            }
            if (isShowImmediate) {
                ShowAdsInternal();
            } else {
                // The delay is in seconds and is converted to milliseconds, so a delay of 1.5
                // becomes 1500 and the cast drops any fraction of a millisecond.
                int timeMilisecond = (int) (timedelay * 1000);
                // new Handler() binds to the calling thread's Looper, so this path must be entered
                // from a thread that has one, such as the main thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ShowAdsInternal();
                    }
                }, timeMilisecond);
            }

        }
    }

    public static void SetLog(boolean islog) {
        isShowLog = islog;
    }

    /**
     * Loads the config at most once per Reset. Below the minimum API level, or without an
     * advertising id, it only logs. The flag is set right after LoadConfig starts its background
     * task, so a second call made before the response arrives also does nothing.
     */
    private void InitialAdsInternal(String url) {
        int version = Build.VERSION.SDK_INT;
        if (version < InHouseDataHelper.GetInHouseDataHelper().MINIMUM_API_SUPPORT) {
            Log.e(TAG, "Cpro Inhouse Ads Initial failed Not support API " + InHouseDataHelper.GetInHouseDataHelper().MINIMUM_API_SUPPORT);
        } else if (!isCalledLoadingConfig) {
            if (!advertisingId.isEmpty()) {
                urlConfig = url;
                crAds = CRAds.NotLoadingFinish;
                LoadConfig(urlConfig);
                isCalledLoadingConfig = true;
            } else {
                Log.e(TAG, "Cpro advertisingId is null" + advertisingId);
            }
        }
    }

    /**
     * Builds the string passed to InHouseVideoActivity, with fields in the order given by the
     * trailing numbers and a semicolon after each, including the last. An ads_type of 1 returns an
     * empty string, and the activity is still started with it. The variant is read again from the
     * helper, while the app name at position 15 comes from this instance's currentVideoItem.
     */
    private String GetParametersInfo() {
        currentVideoItemVar = InHouseDataHelper.GetInHouseDataHelper().currentVideoItemVar;
        String parameters = "";
        if (currentVideoItemVar.ads_type == 1) {
            return parameters;
        } else {
            String app_link = currentVideoItemVar.app_link;
            // A non-empty market link takes the place of app_link at position 0. OnClickedVideoAds
            // applies the same choice when opening the link.
            if (!currentVideoItemVar.market_link.isEmpty())
                app_link = currentVideoItemVar.market_link;

            parameters += app_link + ";";                          //0
            parameters += finalVideoLink + ";";                  //1
            parameters += finalImageLink + ";";                    //2
            parameters += finalIconLink + ";";                     //3
            parameters += currentVideoItemVar.close_location + ";";//4

            // The click region is four comma-separated values, for example "0,0,100,100", so the
            // fields inside it do not collide with the semicolon separators.
            String clickRegion = currentVideoItemVar.vleft + "," + currentVideoItemVar.vtop + "," + currentVideoItemVar.vright + "," + currentVideoItemVar.vbottom;
            parameters += clickRegion + ";";                  //5
            parameters += currentVideoItemVar.loading_type + ";"; //6
            // Written as "loop" or "none" instead of a boolean, so the receiving side compares
            // text.
            parameters += (currentVideoItemVar.loop_video ? "loop" : "none") + ";";     //7
            parameters += currentVideoItemVar.badge_type + ";";   //8
            parameters += currentVideoItemVar.banner_at_end + ";";   //9
            parameters += currentVideoItemVar.time_show_close + ";";         //10
            parameters += currentVideoItemVar.type_install_animation + ";";         //11
            parameters += currentVideoItemVar.created_ads_date + ";";         //12

            parameters += currentVideoItemVar.ads_type + ";";         //13
            parameters += currentVideoItemVar.campaign_id + ";";         //14
            parameters += currentVideoItem.app_name + ";";         //15

            return parameters;
        }
    }

    /**
     * Loads the shared data and chosen ad from the helper, then decides whether and when to show.
     * When the helper is not initialised or has no data it only logs and returns. No failure
     * callback fires in that case; the checks in ShowAdsInternal report it instead.
     */
    private void ProcessShowInHouseAds() {
        inHouseAdsData = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData;
        currentVideoItem = InHouseDataHelper.GetInHouseDataHelper().currentVideoItem;
        currentVideoItemVar = InHouseDataHelper.GetInHouseDataHelper().currentVideoItemVar;

        if (!InHouseDataHelper.GetInHouseDataHelper().isInitial) {
            Log.e(TAG, "Cpro ProcessShowInHouseAds Not Initialize ");
            return;
        }
        if (inHouseAdsData == null) {
            Log.e(TAG, "Cpro ProcessShowInHouseAds inHouseAdsData null");
            return;
        }
        if (adsStatus == AdsStatus.AdsCallShow) {
            // timeBeginCallShowAd is set in ShowAdsInternal just before this runs, so the timeout
            // matters mainly when the request started earlier than this call.
            long now = System.currentTimeMillis() / 1000;
            //Give up when the request has waited longer than time_wait_ads
            if (now - timeBeginCallShowAd > inHouseAdsData.time_wait_ads) {
                adsStatus = AdsStatus.None;
                OnRequestAdsFail();
                return;
            } else if (currentVideoItemVar != null) {
                // Only a "cached" loading type waits for downloads. With the video ready it shows
                // now; with only the image ready it shows after time_wait_video seconds; with
                // neither ready it shows at once. Any other loading type shows at once.
                if ("cached".equals(currentVideoItemVar.loading_type)) {
                    if (isLoadVideoCrossSuccess) {
                        OnShowInHouseAds();
                    } else if (isLoadImageCrossSuccess) {
                        // Reached only when the video flag was false at the outer test, so the
                        // delayed show is the path taken. A time_wait_video of 2.5 gives the
                        // download 2500 ms before the ad opens, ready or not.
                        if (isLoadVideoCrossSuccess)
                            OnShowInHouseAds();
                        else {
                            final Handler handlerfull = new Handler();
                            handlerfull.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    OnShowInHouseAds();
                                }
                            }, (int) (inHouseAdsData.time_wait_video * 1000));
                        }
                    } else {
                        OnShowInHouseAds();
                    }
                } else {
                    OnShowInHouseAds();
                }
                return;
            }
        } else {
            OnRequestAdsFail();
        }
    }

    /**
     * Does nothing unless the status is AdsCallShow. Because it moves the status to AdsInShow, a
     * second or delayed call for the same request is ignored.
     */
    private void OnShowInHouseAds() {
        //Show Ads
        if (adsStatus == AdsStatus.AdsCallShow) {
            // Raising the stored index makes the next ProcessingFilterCrossAds pick the following
            // cross item in the rotation.
            int index = GetCacheInt(PREF_AMA_INDEX, 0);
            index++;
            SetCacheInt(PREF_AMA_INDEX, index);
            // The show time is saved before the activity starts, so the caps check in
            // ProcessInHouseConfig counts from this moment.
            SetCacheString(PREF_AMA_CAPS_CACHE, Long.toString(System.currentTimeMillis() / 1000));
            adsStatus = AdsStatus.AdsInShow;

            String param = GetParametersInfo();
            // Banner requests never reach this point through RequestShowAds, so in practice the
            // activity starts for reward and interstitial requests.
            if (adsTypeCurrent != AdsType.BannerAds) {
                Intent i = new Intent(mContext, InHouseVideoActivity.class);
                i.putExtra("data", param);
                mContext.startActivity(i);
            }

            return;
        }
    }
    //endregion

    //region Unity CallBack
    private void UnityCallBack(String event) {
        // Appends any pending error text to the event name, so a failure reads for example as
        // "fullads_error" followed by the error, and then clears it so it is not sent again.
        String msgError = event + errorEventCallBack;
        UnityPlayer.UnitySendMessage(unityProxyObjectName, "LogEvent", msgError);
        errorEventCallBack = "";
    }
    //endregion

    //region Click handler
    public void OnClickedVideoAds() {
        // Acts only when this instance has a video variant; the variant is then refreshed from the
        // helper so the link matches what the activity showed.
        if (currentVideoItemVar != null) {
            currentVideoItemVar = InHouseDataHelper.GetInHouseDataHelper().currentVideoItemVar;
            if (currentVideoItemVar.app_link != null && !currentVideoItemVar.app_link.isEmpty()) {
                String linkOpen = currentVideoItemVar.app_link;
                // With a market link longer than one character, the market link is opened and the
                // plain app_link is requested in the background. The response of that request is
                // ignored.
                if (currentVideoItemVar.market_link.length() > 1) {
                    linkOpen = currentVideoItemVar.market_link;
                    String botLink = currentVideoItemVar.app_link;
                    // An empty body is sent because RequestInfo adds the data field only for JSON
                    // longer than one character.
                    RequestBackendInfo(botLink, "", new AmaResponse() {
                        public void onSuccess(Object obj) {
                        }
                    });
                }
                // openUrl already catches its own exceptions and returns false; this catch covers
                // anything thrown outside it.
                try {
                    openUrl(linkOpen);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Same flow as the video click, using the banner variant the helper holds for the normal
     * banner.
     */
    public void OnClickedBannerAds() {
        CrossElementVariant bannerItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
        if (bannerItemVar.app_link != null && !bannerItemVar.app_link.isEmpty()) {
            String linkOpen = bannerItemVar.app_link;
            if (bannerItemVar.market_link.length() > 1) {
                linkOpen = bannerItemVar.market_link;
                String botLink = bannerItemVar.app_link;
                RequestBackendInfo(botLink, "", new AmaResponse() {
                    public void onSuccess(Object obj) {
                    }
                });
            }
            try {
                openUrl(linkOpen);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Same flow again, for the full-screen banner variant held in the helper.
     */
    public void OnClickedBannerFullAds() {
        CrossElementVariant bannerItemVar = InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar;
        if (bannerItemVar.app_link != null && !bannerItemVar.app_link.isEmpty()) {
            String linkOpen = bannerItemVar.app_link;
            if (bannerItemVar.market_link.length() > 1) {
                linkOpen = bannerItemVar.market_link;
                String botLink = bannerItemVar.app_link;
                RequestBackendInfo(botLink, "", new AmaResponse() {
                    public void onSuccess(Object obj) {
                    }
                });
            }
            try {
                openUrl(linkOpen);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Opens the fixed network information page, and only when a video variant is loaded.
     */
    public void InfoAdNetwork() {
        if (currentVideoItemVar != null) {
            String infoAdsNetworkLink = "https://publisher.example/";
            openUrl(infoAdsNetworkLink);
        }
    }
    //endregion

    //region Request API
    private void ReportInitialize() {
        // Posts an install record of advertising id, bundle id and platform as Gson JSON to
        // SERVER_LINK plus "addInstalled". The response is ignored.
        DataInstalled dataInstalled = new DataInstalled();
        dataInstalled.adsID = advertisingId;
        dataInstalled.bundleID = currentBundleId;
        dataInstalled.OS = "android";

        String serverlink = SERVER_LINK;
        Gson gson = new Gson();
        String jsonData = gson.toJson(dataInstalled);

        String link = serverlink + "addInstalled";
        RequestBackendInfo(link, jsonData, new AmaResponse() {
            public void onSuccess(Object obj) {
            }
        });
    }

    /**
     * Sends the device IP to the config's server_link plus "getCountry". It is only called from
     * CheckCountryAllowShowAds after inHouseAdsData has been checked for null.
     */
    private void RequestGetCountry() {
        DataCountry dataCountry = new DataCountry();
        dataCountry.ip_address = ipAddress;
        Gson gson = new Gson();
        String jsonData = gson.toJson(dataCountry);
        String link = inHouseAdsData.server_link + "getCountry";
        RequestBackendInfo(link, jsonData, new AmaResponse() {
            public void onSuccess(Object obj) {
                // A failed POST hands back null and is skipped. A body that does not parse leaves
                // geo_country unchanged because the exception is swallowed.
                if (obj != null) {
                    try {
                        String jsonData = (String) obj;

                        Gson gsonResponse = new Gson();
                        DataCountryResponse dataCountry = gsonResponse.fromJson(jsonData, DataCountryResponse.class);

                        // geo_country only labels events; variant filtering uses country from the
                        // IP lookup instead.
                        geo_country = dataCountry.getDataReturn();
                    } catch (Exception ex) {

                    }
                }
            }
        });
    }

    /**
     * Chooses the item to report from adsTypeCurrent: the banner item, the full-banner item, or
     * the current video item for the two video types.
     */
    private void RequestDataEventApi(String eventName) {
        // RequestEventApi gives up when this field is null, so it is refreshed from the helper
        // first, in case Reset cleared it.
        inHouseAdsData = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData;
        CrossElement adsItem = null;
        CrossElementVariant adsItemVar = null;
        if (adsTypeCurrent == AdsType.BannerAds) {
            adsItem = InHouseDataHelper.GetInHouseDataHelper().currentBannerItem;
            adsItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
        } else if (adsTypeCurrent == AdsType.BannerFullAds) {
            adsItem = InHouseDataHelper.GetInHouseDataHelper().currentBannerFullItem;
            adsItemVar = InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar;
        } else {
            adsItem = InHouseDataHelper.GetInHouseDataHelper().currentVideoItem;
            adsItemVar = InHouseDataHelper.GetInHouseDataHelper().currentVideoItemVar;
        }
        RequestEventApi(eventName, adsItem, adsItemVar);
    }

    /**
     * Always reports the normal banner item, whatever adsTypeCurrent is.
     */
    private void RequestDataBannerApi(String eventName) {
        inHouseAdsData = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData;
        CrossElement adsItem = InHouseDataHelper.GetInHouseDataHelper().currentBannerItem;
        CrossElementVariant adsItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
        RequestEventApi(eventName, adsItem, adsItemVar);
    }

    /**
     * Builds a DataRequestEvent from the given ad, the device fields and the helper's progress
     * values, posts it to server_link plus "initEvent", and ignores the reply. It sends nothing
     * when the item, variant, config or server link is missing.
     */
    private void RequestEventApi(String eventName, CrossElement currentVideoItem, CrossElementVariant currentVideoItemVar) {
        String os = "android";
        // Both operands are whole numbers, so the division runs first and truncates. A time of
        // 30050 at 40 percent gives 300 * 40 = 12000, and a time below 100 gives 0.
        long progresstime = InHouseDataHelper.GetInHouseDataHelper().Ads_Process_Time / 100 * InHouseDataHelper.GetInHouseDataHelper().Ads_Process_Percent;

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        String tscurrent = Long.toString(timestamp.getTime());

        // Only an empty previous timestamp is filled, not a null one, so the first event sent
        // reports the same time as previous and current. This happens before the early returns, so
        // it runs even when no event is sent.
        if (InHouseDataHelper.GetInHouseDataHelper().event_previous_timestamp != null && InHouseDataHelper.GetInHouseDataHelper().event_previous_timestamp.isEmpty())
            InHouseDataHelper.GetInHouseDataHelper().event_previous_timestamp = tscurrent;

        if (currentVideoItemVar == null || currentVideoItem == null || inHouseAdsData == null) return;
        String serverlink = inHouseAdsData.server_link;
        if (serverlink == null || serverlink.isEmpty()) return;

        // The limit of 2 keeps everything after the first space together: "Android 10" gives
        // "Android" and "10", and "Android 4.4 KitKat" gives "Android" and "4.4 KitKat".
        String[] deviceOs = deviceOperatingSystem.split(" ", 2);
        DataRequestEvent dataRequestEvent = new DataRequestEvent();
        dataRequestEvent.event_name = eventName;
        dataRequestEvent.event_timestamp = tscurrent;

        dataRequestEvent.event_previous_timestamp = InHouseDataHelper.GetInHouseDataHelper().event_previous_timestamp;                //(String)
        dataRequestEvent.event_params_received_game = currentVideoItem.bundle_id;                                               //(String)
        dataRequestEvent.cross_game_created_date = currentVideoItem.cross_game_created_date;                                    //(String)
        dataRequestEvent.event_params_given_game = currentBundleId;                                                             //(String)
        dataRequestEvent.event_params_created_ads_date = currentVideoItemVar.created_ads_date;                                  //(String)
        dataRequestEvent.event_params_asset = configLink;                                                                       //(String)
        dataRequestEvent.event_params_rollout = Integer.toString(currentVideoItemVar.roll_out);                                 //(String)
        // The preview field carries the video link, falling back to the image link for image-only
        // variants.
        if (currentVideoItemVar.video_link.isEmpty())
            dataRequestEvent.event_params_preview = currentVideoItemVar.image_link;                                               //(String)
        else
            dataRequestEvent.event_params_preview = currentVideoItemVar.video_link;                                               //(String)
        dataRequestEvent.event_params_creative_name = currentVideoItemVar.creative_name;                                        //(String)
        dataRequestEvent.event_params_progress_time = Long.toString(progresstime);                                              //(String)
        dataRequestEvent.event_params_progress_percent = Integer.toString(InHouseDataHelper.GetInHouseDataHelper().Ads_Process_Percent); //(String)
        dataRequestEvent.device_category = deviceCategory;                                                                      //(String)
        dataRequestEvent.device_mobile_brand_name = deviceMobileBrandName;                                                      //(String)
        dataRequestEvent.device_mobile_model_name = deviceMobileModelName;                                                      //(String)
        dataRequestEvent.device_operating_system = deviceOs[0];                                                                 //(String)
        dataRequestEvent.device_operating_system_version = deviceOs[1];                                                         //(String)
        dataRequestEvent.device_advertising_id = advertisingId;                                                                 //(String)
        dataRequestEvent.device_language = device_language;                                                                     //(String)
        dataRequestEvent.ip_address = ipAddress;                                                                                //(String)
        // This version string is a fixed literal and does not follow currentVersion.
        dataRequestEvent.app_info_version = "1.0.9";                                                                            //(String)
        dataRequestEvent.platform = os;                                                                                         //(String)
        dataRequestEvent.user_id = userId;                                                                                      //(String)
        dataRequestEvent.geo_country = geo_country;                                                                             //(String)
        dataRequestEvent.event_params_original_url = currentVideoItemVar.app_link;                                              //(String)
        dataRequestEvent.campaign_id = currentVideoItemVar.campaign_id;                                                         //(String)

        // Saved after the event is built, so the next event reports this one's time as its
        // previous timestamp.
        InHouseDataHelper.GetInHouseDataHelper().event_previous_timestamp = tscurrent;

        Gson gson = new Gson();
        String jsonData = gson.toJson(dataRequestEvent);
        String link = serverlink + "initEvent";
        RequestBackendInfo(link, jsonData, new AmaResponse() {
            public void onSuccess(Object obj) {
            }
        });
    }
    //endregion

    //region Others
    public void OnCloseAds() {
        // Reset runs only when a video variant is set, so closing a banner-only session keeps the
        // loaded config. Any exception from Reset is swallowed.
        try {
            if (currentVideoItemVar != null) {
                Reset();
            }
        } catch (Exception ex) {

        }
    }

    //region Loading Config
    private void LoadConfig(String urlConfig) {
        // The callback receives a JSONObject, or null on any failure. It builds InHouseCrossData,
        // stores it in the helper and here, and runs the country check only when the config itself
        // reports isInitial.
        RequestDataInfo(urlConfig, "yes", new AmaResponse() {
            public void onSuccess(Object obj) {
                if (obj != null) {
                    try {
                        JSONObject mainConfigJson = (JSONObject) obj;
                        if (mainConfigJson != null) {
                            // Any exception from the constructor is caught just below and logged,
                            // which leaves the helper's previous data in place.
                            InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData = new InHouseCrossData(mainConfigJson);
                            inHouseAdsData = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData;

                            //Kiem tra va dinh nghia link get Ip
                            if (inHouseAdsData.isInitial) {
                                CheckCountryAllowShowAds();
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "AmaCP exception: " + ex.toString());
                    }
                }
            }
        });

        // Runs right after the request starts, not after its response, and only logs the kind of
        // connection.
        CheckInternetConnection();
    }

    //region Internet Check
    public void CheckInternetConnection() {
        // Checks in order: connected at all, then Wi-Fi, then mobile, with "Internet_Others" for
        // any other connected type. The result is only logged, and a failure logs its message
        // instead.
        try {
            if (mContext != null) {
                String internetStatus = "";
                if (IsConnected(mContext)) {
                    if (IsWifiConnected(mContext)) {
                        internetStatus = "Internet_Wifi";
                    } else if (IsMobileConnected(mContext)) {
                        internetStatus = "Internet_Mobile";
                    } else {
                        internetStatus = "Internet_Others";
                    }
                } else {
                    internetStatus = "Internet_NoConnection";
                }

                ShowLog(internetStatus);
            }
        } catch (Exception ex) {
            ShowLog("Internet_CheckFailed:" + ex.getMessage());
        }

    }

    /**
     * Looks only at the active network, so a device with a connected but inactive network counts
     * as offline here.
     */
    private static boolean IsConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private static boolean IsWifiConnected(Context context) {
        return IsConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    private static boolean IsMobileConnected(Context context) {
        return IsConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Before API 21 the network is queried by type directly. From API 21 every network is scanned
     * instead.
     */
    private static boolean IsConnected(Context context, int type) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (Build.VERSION.SDK_INT < 21) {
            NetworkInfo networkInfo = connMgr.getNetworkInfo(type);
            isConnected = networkInfo != null && networkInfo.isConnected();
        } else {
            isConnected = IsConnected(connMgr, type);
        }
        return isConnected;
    }

    @TargetApi(21)
    private static boolean IsConnected(ConnectivityManager connMgr, int type) {
        boolean hasNetwork = false;
        // Returns true as soon as any network of the given type is connected, and false when none
        // is.
        for (Network mNetwork : connMgr.getAllNetworks()) {
            NetworkInfo networkInfo = connMgr.getNetworkInfo(mNetwork);
            if (networkInfo != null && networkInfo.getType() == type && networkInfo.isConnected()) {
                hasNetwork = true;
                break;
            }
        }
        return hasNetwork;
    }

    //endregion

    //region Check Country Allow Show Ads
    private void CheckCountryAllowShowAds() {
        // Without usable config data the helper is marked uninitialised, which later makes show
        // attempts fail in ShowAdsInternal.
        if (inHouseAdsData == null || (!inHouseAdsData.isInitial)) {
            InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
            return;
        }
        boolean isNeedCheckIP = false;
        isCountryCanShow = false;
        // With no global region, any country may show ads, and the IP lookup is still needed if a
        // variant names a region. The flag is overwritten by each variant that has a region, so
        // the last such variant decides. Regions "us" then "all" give no lookup, while "all" then
        // "us" gives one.
        if (inHouseAdsData.region == null || inHouseAdsData.region.length() < 1) {
            isCountryCanShow = true;
            for (int i = 0; i < inHouseAdsData.cross_items.size(); i++) {
                for (int j = 0; j < inHouseAdsData.cross_items.get(i).variants.size(); j++) {
                    String regionads = inHouseAdsData.cross_items.get(i).variants.get(j).region_ads;
                    if (regionads != null && regionads.length() > 0) {
                        if (regionads.toLowerCase().contains("all"))
                            isNeedCheckIP = false;
                        else
                            isNeedCheckIP = true;
                    }
                }
            }
        } else {
            // A global region always needs the device's country to be known, so the IP lookup
            // runs.
            isNeedCheckIP = true;
        }
        // Without a lookup, the config is processed at once while country is still empty on a
        // first run, so variants are not filtered by country.
        if (!isNeedCheckIP) {
            ProcessInHouseConfig();
        } else {
            // An empty or missing check_ip_link leaves CHECK_IP_LINK as it was, whether that is
            // the default or a value from an earlier config.
            if (inHouseAdsData.check_ip_link != null && inHouseAdsData.check_ip_link.length() > 0) {
                CHECK_IP_LINK = inHouseAdsData.check_ip_link;
            }
            // The empty isLog argument is stored by RequestInfoJson and has no other effect there.
            // The callback runs on the main thread once the lookup answers, which can be after the
            // calls at the end of this method.
            RequestDataInfo(CHECK_IP_LINK, "", new AmaResponse() {
                public void onSuccess(Object obj) {
                    if (obj != null) {
                        try {
                            JSONObject jobj = (JSONObject) obj;
                            if (jobj != null) {
                                // getString throws JSONException when countryCode is missing; the
                                // catch below logs it, and the config is not processed.
                                String countryNow = jobj.getString("countryCode");
                                Log.e(TAG, "Cpro Country: " + countryNow);
                                country = countryNow.toLowerCase();
                                if (isCountryCanShow) {
                                    Log.e(TAG, "Cpro In the Country Can Show Ads: All");
                                    ProcessInHouseConfig();
                                } else {
                                    // The match is a substring test on the lower-cased region
                                    // text, so a region "us,gb" admits "us" and "gb". A country
                                    // not found here leaves the ad uninitialised.
                                    if (inHouseAdsData.region.toLowerCase().contains(country.toLowerCase())) {
                                        Log.e(TAG, "Cpro In the Country Can Show Ads: " + country);
                                        ProcessInHouseConfig();
                                    } else {
                                        Log.e(TAG, "Cpro Not In the Country Can Show Ads: " + country);
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            Log.e(TAG, "AmaCP exception:" + ex.toString());
                        }
                    }
                }
            });
        }

        // These run right away, not after the IP lookup, so Unity receives the init events, and
        // adsStatus is set back to None, possibly before ProcessInHouseConfig has run.
        RequestGetCountry();
        OnInitRewardAds();
        OnInitIntertitialAds();
        InHouseBannerFull.getInstance().InitDataBannerFull(mContext);
    }
    //endregion

    //region Process Config
    private void ProcessInHouseConfig() {
        // Clears the load flags first, so the flags describe only the variant chosen in this pass.
        ResetLoadVariable();
        inHouseAdsData = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData;
        if (inHouseAdsData == null || (!inHouseAdsData.isInitial)) {
            InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
            return;
        }
        // The stored bucket is 1 for in-house ads or 2 for no ads; 0, a negative or any other
        // value means no bucket has been drawn yet.
        int randomAds = GetCacheInt(PREF_AMA_ADSTYPE + inHouseAdsData.index_update, 0);
        if (randomAds <= 0 || randomAds > 2) randomAds = 0;
        if (randomAds == 0) {
            // GetNumber turns the first two digits of the advertising id into a number from 0 to
            // 99. It returns -1 when the id has no digit or is too short, and then the method
            // returns with nothing chosen and no bucket stored.
            int randValue = GetNumber();
            if (randValue < 0) {
                return;
            }
            // A value above roll_out means no ads. For example, an id whose first digits are 3 and
            // 7 gives 37: with roll_out 50 the bucket is 1, and with roll_out 30 it is 2.
            if (randValue > inHouseAdsData.roll_out) {
                randomAds = 2;
            } else {
                randomAds = 1;
            }
            // The bucket is stored under the index_update key, so the same device keeps the same
            // outcome until the config's index_update changes.
            SetCacheInt(PREF_AMA_ADSTYPE + inHouseAdsData.index_update, randomAds);
        }
        // Bucket 2 marks the helper uninitialised, so show requests on this device fail until a
        // new bucket is drawn.
        if (randomAds == 2) {
            crAds = CRAds.NotUse;
            InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
            return;
        } else {
            if (randomAds == 1) crAds = CRAds.InHouse;
            if (inHouseAdsData.cross_items == null || inHouseAdsData.cross_items.size() < 1) {
                InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
                return;
            } else {

                //Kiem tra Caps
                if (inHouseAdsData.caps_type.toLowerCase().equals("hours") || inHouseAdsData.caps_type.toLowerCase().equals("seconds")) {
                    // Only caps types "hours" and "seconds" are enforced; any other type skips the
                    // cap.
                    long previous = Long.parseLong(GetCacheString(PREF_AMA_CAPS_CACHE, "0"));
                    long now = System.currentTimeMillis() / 1000;
                    // Hours become seconds, so caps 2 with type "hours" gives 7200. A show 3600
                    // seconds ago then blocks loading, leaves the helper uninitialised, and
                    // nothing is preloaded.
                    long caps = inHouseAdsData.caps_type.toLowerCase().equals("hours") ? inHouseAdsData.caps * 3600L : inHouseAdsData.caps;
                    if (now - previous < caps) {
                        InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
                        return;
                    }
                }
                // Marked initialised before filtering, so ProcessShowInHouseAds and
                // ShowAdsInternal accept show attempts from here on.
                InHouseDataHelper.GetInHouseDataHelper().isInitial = true;
                ProcessingFilterCrossAds();
            }
        }
    }

    /**
     * Narrows the config to usable ads and prepares the next one. It keeps only apps that are
     * neither installed nor this game, picks a cross item by the stored rotation index, filters
     * its variants by country, and draws one variant weighted by roll_out. The filtered lists
     * replace the lists inside the shared config object, so later passes start from the narrowed
     * data. Any exception, such as a null bundle id or an empty weight sum, is logged and ends the
     * pass.
     */
    private void ProcessingFilterCrossAds() {
        try {
            ArrayList<CrossElement> filters = new ArrayList<CrossElement>();
            for (int i = 0; i < inHouseAdsData.cross_items.size(); i++) {
                String tmpBundleId = inHouseAdsData.cross_items.get(i).bundle_id;
                // hasBundleID asks the package manager, so an app installed after the config
                // loaded is dropped on the next pass.
                if (!hasBundleID(tmpBundleId) && !tmpBundleId.equals(currentBundleId)) {
                    filters.add(inHouseAdsData.cross_items.get(i));
                }
            }
            // With nothing left it logs and returns, without choosing a next item.
            if (filters.size() < 1) {
                ShowLog("There are no in house cross ads allow");
                return;
            } else {
                inHouseAdsData.cross_items = filters;
            }
            InHouseDataHelper.GetInHouseDataHelper().isInitial = true;

            // The index wraps at the loop size or the list size, whichever comes first. With type
            // "loop5" and 3 items, an index of 3 becomes 0. Type "loop" wraps at the list size,
            // and any other type uses the first item every time.
            int index = GetCacheInt(PREF_AMA_INDEX, 0);
            if (index < 0) index = 0;
            if (inHouseAdsData.type.equals("loop10")) {
                if (index >= 10 || index >= inHouseAdsData.cross_items.size()) index = 0;
            } else if (inHouseAdsData.type.equals("loop5")) {
                if (index >= 5 || index >= inHouseAdsData.cross_items.size()) index = 0;
            } else if (inHouseAdsData.type.equals("loop3")) {
                if (index >= 3 || index >= inHouseAdsData.cross_items.size()) index = 0;
            } else if (inHouseAdsData.type.equals("loop")) {
                if (index >= inHouseAdsData.cross_items.size()) index = 0;
            } else {
                index = 0;
            }
            SetCacheInt(PREF_AMA_INDEX, index);
            // The wrapped index is saved before use, so OnShowInHouseAds counts on from the
            // position actually shown.
            currentVideoItem = inHouseAdsData.cross_items.get(index);
            if (currentVideoItem == null || currentVideoItem.variants == null || currentVideoItem.variants.size() < 1) {
                return;
            } else {
                //Tien hanh loc quoc gia neu co
                if (country != null && country.length() > 0) {
                    // Variants naming this country win outright. When none do, variants with no
                    // region or with "others" or "all" in their region are used, and variants for
                    // other countries are dropped.
                    boolean isExistCountry = false;
                    ArrayList<CrossElementVariant> listVarAll = new ArrayList<CrossElementVariant>();
                    ArrayList<CrossElementVariant> listVar = new ArrayList<CrossElementVariant>();
                    for (int i = 0; i < currentVideoItem.variants.size(); i++) {
                        CrossElementVariant crossElementVariant = currentVideoItem.variants.get(i);
                        if (crossElementVariant.region_ads == null || crossElementVariant.region_ads.length() < 1) {
                            listVarAll.add(crossElementVariant);
                        } else //have Region
                        {
                            // A substring test on lower-case text: a region "us,ca" matches
                            // country "us".
                            if (crossElementVariant.region_ads.toLowerCase().contains(country)) {
                                listVar.add(crossElementVariant);
                                isExistCountry = true;
                            } else if (crossElementVariant.region_ads.toLowerCase().contains("others") || crossElementVariant.region_ads.toLowerCase().contains("all")) {
                                listVarAll.add(crossElementVariant);
                            }
                        }
                    }
                    // The chosen list replaces the item's variants inside the shared config. An
                    // empty result ends the pass at the check below.
                    if (isExistCountry) {
                        currentVideoItem.variants = listVar;
                    } else {
                        currentVideoItem.variants = listVarAll;
                    }
                }

                if (currentVideoItem.variants == null || currentVideoItem.variants.size() < 1) {
                    return;
                }

                //Tien hanh random roll_out
                int sum = 0;
                // The roll_out values act as weights. Their sum is the range of the random draw in
                // GetIndexVideoItem, so a sum of 0 throws and is caught at the end of this method.
                for (int i = 0; i < currentVideoItem.variants.size(); i++) {
                    sum += currentVideoItem.variants.get(i).roll_out;
                }
                // The picked item and variant become the helper's next ad; RequestShowAds promotes
                // them to current when a show is requested.
                int indextemp = GetIndexVideoItem(sum, currentVideoItem);
                InHouseDataHelper.GetInHouseDataHelper().nextAdsItem = currentVideoItem;
                InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar = currentVideoItem.variants.get(indextemp);

                // An existing current variant with a video link is kept; otherwise the new next
                // variant becomes current here too.
                if (currentVideoItemVar == null || currentVideoItemVar.video_link.isEmpty())
                    currentVideoItemVar = InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar;

                // Preloading starts only once both an item and a variant are known; preloadDataNew
                // reads the helper's next variant.
                if (currentVideoItemVar != null && currentVideoItem != null) {
                    preloadDataNew();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "AmaCP exception: " + ex.toString());
        }
    }

    /**
     * Draws a number from 0 to sum - 1 and returns the first variant whose running roll_out total
     * exceeds it. With weights 70 and 30, draws 0 to 69 pick index 0 and draws 70 to 99 pick index
     * 1. If nothing matches, the result stays 0.
     */
    private int GetIndexVideoItem(int sum, CrossElement currentVideoItem) {
        Random rand = new Random();
        // Random.nextInt throws IllegalArgumentException when sum is 0 or less, and the caller's
        // catch handles it.
        int random = rand.nextInt(sum);
        int cache = 0;
        int index = 0;
        for (int i = 0; i < currentVideoItem.variants.size(); i++) {
            cache += currentVideoItem.variants.get(i).roll_out;
            // The strict comparison gives each variant exactly roll_out draws: with weights 70 and
            // 30, a draw of 70 goes to index 1.
            if (cache > random) {
                index = i;
                break;
            }
        }
        return index;
    }
    //endregion

    private void preloadDataNew() {
        // Caches the next variant's image and video. Links of five characters or fewer count as
        // absent. An image already on disk is used at once, and the video is then taken from disk
        // or downloaded. A missing image is downloaded first and the video after it. With no
        // image, only the video is handled.
        CrossElementVariant crossElementVariant = InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar;
        if (crossElementVariant != null) {
            final String image_link = crossElementVariant.image_link;
            String imagefileName = FileUtilities.GetFileNameFromURL(image_link);

            final String video_link = crossElementVariant.video_link;
            String videofileName = FileUtilities.GetFileNameFromURL(video_link);

            // All three final links are cleared first, so links from the previous variant cannot
            // leak into the next parameter string.
            finalIconLink = "";
            finalImageLink = "";
            finalVideoLink = "";
            // A file is recognised only by the name GetFileNameFromURL gives, so two links that
            // map to the same name share one cached file.
            if (image_link.length() > 5) {
                if (FileUtilities.CheckFileExist(mContext, imagefileName)) {
                    finalImageLink = FileUtilities.GetFullLocalPathLink(mContext, imagefileName);
                    isLoadImageCrossSuccess = true;
                    // When the image is cached but the video link is short, the video flag stays
                    // false, and ProcessShowInHouseAds then takes the delayed-show path for cached
                    // variants.
                    if (video_link.length() > 5) {
                        if (FileUtilities.CheckFileExist(mContext, videofileName)) {
                            finalVideoLink = FileUtilities.GetFullLocalPathLink(mContext, videofileName);
                            OnCompleteLoadVideo(true);
                        } else //Download Video
                        {
                            downloadVideo(video_link);
                        }
                    }
                } else {
                    // DownloadAndCacheDataImage returns the image path even when the file already
                    // exists, so this callback works in both cases.
                    DownloadDataAndCacheImage(image_link, imagefileName, video_link, new AmaResponse() {
                        @Override
                        public void onSuccess(Object result) {
                            // The result list is the image URL, the video URL and the local image
                            // path, where an empty path means the download failed.
                            List<String> listresult = (List<String>) result;
                            String localpath = listresult.get(2);
                            finalImageLink = localpath;
                            // The video download still starts after a failed image download, as
                            // long as there is a video link.
                            isLoadImageCrossSuccess = !localpath.isEmpty();

                            if (video_link.length() > 5) {
                                downloadVideo(video_link);
                            }
                        }
                    });
                }
            } else if (video_link.length() > 5) {
                // With no image, the video alone is taken from the cache or downloaded.
                if (FileUtilities.CheckFileExist(mContext, videofileName)) {
                    finalVideoLink = FileUtilities.GetFullLocalPathLink(mContext, videofileName);
                    OnCompleteLoadVideo(true);
                } else //Download Video
                {
                    downloadVideo(video_link);
                }
            }
        }
    }

    /**
     * The download result is the video URL and then the local path, which is empty on failure. An
     * existing file is returned without downloading it again.
     */
    private void downloadVideo(String video_link) {
        String videofileName = FileUtilities.GetFileNameFromURL(video_link);
        DownloadDataAndCacheVideo(video_link, videofileName, new AmaResponse() {
            @Override
            public void onSuccess(Object result) {
                List<String> listresult = (List<String>) result;
                String localpath = listresult.get(1);
                finalVideoLink = localpath;
                if (finalVideoLink.length() > 0) {
                    OnCompleteLoadVideo(true);
                } else {
                    OnCompleteLoadVideo(false);
                }
            }
        });
    }

    /**
     * Loads the next variant's media in one of two ways. A loading type containing "streaming"
     * uses the remote links directly and marks image, video and icon as loaded. Otherwise the icon
     * and image come from the file cache or are downloaded, and OnCompleteLoadImage then handles
     * the video.
     */
    private void PreloadData() {
        CrossElementVariant crossElementVariant = InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar;
        if (crossElementVariant != null) {

            String image_link = crossElementVariant.image_link;
            finalIconLink = "";
            finalImageLink = "";
            finalVideoLink = "";
            // The streaming path marks everything as loaded without any download, so the activity
            // receives remote URLs in positions 1 to 3.
            if (crossElementVariant.loading_type.toLowerCase().contains("streaming")) {
                finalImageLink = crossElementVariant.image_link;
                OnCompleteLoadImage(true, crossElementVariant.video_link);

                finalVideoLink = crossElementVariant.video_link;
                OnCompleteLoadVideo(true);

                finalIconLink = crossElementVariant.icon_link;
                OnCompleteLoadIcon(true);
            } else {
                //Check Icon
                if (crossElementVariant.icon_link.length() > 5) {
                    // The icon is optional: with a link of five characters or fewer, no icon is
                    // loaded and finalIconLink stays empty.
                    final String iconFileCache = FileUtilities.GetFileNameFromURL(crossElementVariant.icon_link);
                    if (FileUtilities.CheckFileExist(mContext, iconFileCache)) {
                        finalIconLink = FileUtilities.GetFullLocalPathLink(mContext, iconFileCache);
                        OnCompleteLoadIcon(true);
                    } else {
                        // DownloadAndCacheData hands null to its callback when the file already
                        // exists, so this callback checks the file on disk instead of reading the
                        // result.
                        DownloadDataAndCache(crossElementVariant.icon_link, iconFileCache, new AmaResponse() {
                            public void onSuccess(Object obj) {
                                String iconFileCache = FileUtilities.GetFileNameFromURL(crossElementVariant.icon_link);
                                if (FileUtilities.CheckFileExist(mContext, iconFileCache)) {
                                    finalIconLink = FileUtilities.GetFullLocalPathLink(mContext, iconFileCache);
                                    OnCompleteLoadIcon(true);
                                }
                            }
                        });
                    }
                }


                // With a link longer than five characters, the image is loaded. Otherwise the
                // method goes straight to the video step.
                if (crossElementVariant.image_link.length() > 5) {
                    final String cacheImageFile = FileUtilities.GetFileNameFromURL(crossElementVariant.image_link);

                    boolean isUseImageCache = false;
                    // A cached image file is reused only when the stored last-used link equals
                    // this variant's link; otherwise it is fetched again.
                    if (FileUtilities.CheckFileExist(mContext, cacheImageFile)) {
                        String last_cache = GetCacheString(PREF_AMA_IMAGE_CACHE, "");
                        if (last_cache.equals(crossElementVariant.image_link)) {
                            finalImageLink = FileUtilities.GetFullLocalPathLink(mContext, cacheImageFile);
                            OnCompleteLoadImage(true, crossElementVariant.video_link);
                            isUseImageCache = true;
                        }
                    }
                    // When the file already exists, DownloadAndCacheData skips the network and
                    // passes null, and the callback then uses the file on disk.
                    if (!isUseImageCache) {
                        DownloadDataAndCache(crossElementVariant.image_link, cacheImageFile, new AmaResponse() {
                            public void onSuccess(Object obj) {
                                String cacheImageFile = FileUtilities.GetFileNameFromURL(crossElementVariant.image_link);
                                if (FileUtilities.CheckFileExist(mContext, cacheImageFile)) {
                                    finalImageLink = FileUtilities.GetFullLocalPathLink(mContext, cacheImageFile);
                                    OnCompleteLoadImage(true, crossElementVariant.video_link);
                                }
                            }
                        });
                    }

                } else {
                    // A variant without an image still goes on to the video step through
                    // OnCompleteLoadImage.
                    OnCompleteLoadImage(true, crossElementVariant.video_link);
                }
            }
        }
    }

    /**
     * Forwards the network-info action to InfoAdNetwork, which opens the page only when a video
     * variant is loaded.
     */
    @Override
    public void OnInfoAdNetwork() {
        InfoAdNetwork();
    }

    /**
     * Marks the image as loaded, then takes the video from the cache or downloads it. The given
     * link replaces finalVideoLink, and links of five characters or fewer mean no video.
     */
    public void OnCompleteLoadImage(boolean result, String VideoLink) {
        isLoadImageCrossSuccess = true;
        finalVideoLink = VideoLink;
        if (finalVideoLink.length() > 5) {
            // The video's cache file name comes from GetVideoCacheFile, not GetFileNameFromURL as
            // in preloadDataNew, so the two paths may use different names for the same link.
            final String cacheVideoFile = FileUtilities.GetVideoCacheFile(finalVideoLink);
            boolean isUseCache = false;
            if (FileUtilities.CheckFileExist(mContext, cacheVideoFile)) {
                // The cached file is reused only when the stored value equals the current video
                // link.
                String last_cache = GetCacheString(PREF_AMA_VIDEO_CACHE, "");
                if (last_cache.equals(finalVideoLink)) {
                    finalVideoLink = FileUtilities.GetFullLocalPathLink(mContext, cacheVideoFile);
                    OnCompleteLoadVideo(true);
                    isUseCache = true;
                }
            }

            // When the file exists but the stored value differs, the download is skipped by
            // DownloadDataAndCache, and the callback still finds the file on disk.
            if (!isUseCache) {
                DownloadDataAndCache(finalVideoLink, cacheVideoFile, new AmaResponse() {
                    public void onSuccess(Object obj) {
                        // The file name is recomputed from finalVideoLink as it stands when the
                        // callback runs, after the download has finished.
                        final String cacheVideoFile = FileUtilities.GetVideoCacheFile(finalVideoLink);
                        if (FileUtilities.CheckFileExist(mContext, cacheVideoFile)) {
                            finalVideoLink = FileUtilities.GetFullLocalPathLink(mContext, cacheVideoFile);
                            OnCompleteLoadVideo(true);
                            // What is stored here is the local path, and it is the value compared
                            // at the cache check above on later passes.
                            SetCacheString(PREF_AMA_VIDEO_CACHE, finalVideoLink);
                            // Add to cache
                            mapCacheImage.clear();
                            // The map was just cleared, so it ends holding exactly one pair: the
                            // image path mapped to the video path.
                            if (!mapCacheImage.containsKey(finalImageLink) && !mapCacheImage.containsValue(finalVideoLink))
                                mapCacheImage.put(finalImageLink, finalVideoLink);
                            // With no usable image path, the video is also stored under the key
                            // "0", so it can be found without an image.
                            if (finalImageLink.isEmpty() || finalImageLink.length() < 2)
                                mapCacheImage.put("0", finalVideoLink);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the flag whatever the argument is, so a call with false still marks the video as
     * loaded.
     */
    public void OnCompleteLoadVideo(boolean result) {
        isLoadVideoCrossSuccess = true;
    }

    /**
     * Like the video flag, this is set whatever the argument is.
     */
    public void OnCompleteLoadIcon(boolean result) {
        isLoadIconCrossSuccess = true;
    }

    /**
     * Called at the start of ProcessInHouseConfig, so the flags only ever describe the variant
     * chosen in the current pass.
     */
    public void ResetLoadVariable() {
        isLoadImageCrossSuccess = false;
        isLoadVideoCrossSuccess = false;
        isLoadIconCrossSuccess = false;
    }
    //endregion

    // Builds a number from the first two digits found in the advertising id
    private int GetNumber() {
        // num starts as {0, -1}. Two digits a and b give 10a + b, so an id starting "ab12" gives
        // 12. A single digit 7 gives 7 * 10 - 1 = 69. No digit, or an id of five characters or
        // fewer, gives -1.
        int[] num = new int[]{0, -1};
        int count = 0;
        if (advertisingId != null && advertisingId.length() > 5) {
            for (int i = 0; i < advertisingId.length(); i++) {
                for (int j = 0; j < listNumberStr.length; j++) {
                    if (listNumberStr[j] == advertisingId.charAt(i)) {
                        num[count] = j;
                        count++;
                        break;
                    }
                }
                // The scan stops after the second digit, so num, which has two slots, is never
                // written past its end.
                if (count >= 2) break;
            }
        }
        // The largest result is 99, from two 9 digits, which keeps it in the 0 to 100 range that
        // roll_out is compared against.
        int finalNumber = num[0] * 10 + num[1];
        return finalNumber;
    }
    //endregion

    //region Backend request and cache handler
    public void RequestBackendInfo(String url, String textJson, AmaResponse callback) {
        // The callback is registered first, so countCallback already holds its id when the task
        // starts. RequestInfo takes its arguments as url, id, JSON body, and its callback receives
        // the response text, an empty string for a non-200 reply, or null on error.
        AddCallbackToCollection(callback);
        new RequestInfo().execute(url, "" + countCallback, textJson);
    }

    /**
     * RequestInfoJson takes its arguments in a different order: url, log flag, id. Its callback
     * receives a parsed JSONObject or null.
     */
    public void RequestDataInfo(String url, String isLog, AmaResponse callback) {
        AddCallbackToCollection(callback);
        new RequestInfoJson().execute(url, isLog, "" + countCallback);
    }

    /**
     * The callback receives true after a download, or null when the file already existed or the
     * download failed, so callers check the file on disk.
     */
    public void DownloadDataAndCache(String url, String filename, AmaResponse callback) {
        AddCallbackToCollection(callback);
        new DownloadAndCacheData().execute(url, filename, "" + countCallback);
    }

    /**
     * The video URL is carried along only so it comes back in the result list at position 1.
     */
    public void DownloadDataAndCacheImage(String url, String filename, String videoUrl, AmaResponse callback) {
        AddCallbackToCollection(callback);
        new DownloadAndCacheDataImage().execute(url, filename, videoUrl, "" + countCallback);
    }

    /**
     * The callback receives the URL and the local path, with an empty path on failure.
     */
    public void DownloadDataAndCacheVideo(String url, String filename, AmaResponse callback) {
        AddCallbackToCollection(callback);
        new DownloadAndCacheDataVideo().execute(url, filename, "" + countCallback);
    }

    /**
     * Ids rise by one and are not reused, and the map keeps every callback until Reset clears it.
     */
    public void AddCallbackToCollection(AmaResponse callback) {
        countCallback++;
        mapCallback.put("" + countCallback, callback);
    }
    //endregion

    //region Cache Data sharedpreferences
    public void SetCacheString(String _key, String _value) {
        // The key also names the preferences file, so each value lives in its own file, and a
        // getter must use the same key to read it. apply() writes in the background, and later
        // reads in this process see the new value right away.
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(_key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(_key, _value);
        editor.apply();
    }

    public void SetCacheInt(String _key, int _value) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(_key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(_key, _value);
        editor.apply();
    }

    public void SetCacheFloat(String _key, float _value) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(_key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putFloat(_key, _value);
        editor.apply();
    }

    /**
     * Returns the default when nothing has been stored under this key yet; for the caps key that
     * is "0".
     */
    public String GetCacheString(String _key, String _defaultValue) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(_key, Context.MODE_PRIVATE);
        String str = sharedpreferences.getString(_key, _defaultValue);
        return str;
    }

    public int GetCacheInt(String _key, int _defaultValue) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(_key, Context.MODE_PRIVATE);
        int number = sharedpreferences.getInt(_key, _defaultValue);
        return number;
    }

    public float GetCacheFloat(String _key, float _defaultValue) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences(_key, Context.MODE_PRIVATE);
        float number = sharedpreferences.getFloat(_key, _defaultValue);
        return number;
    }
    //endregion

    //region Open App and check App
    public static boolean appInstalledOrNot(String uri) {
        // Any installed package name gives true; only NameNotFoundException is turned into false,
        // and other exceptions reach the caller.
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * A null bundle id counts as not installed, so such items pass the installed-app filter.
     */
    public static boolean hasBundleID(String bundleID) {
        if (bundleID == null) return false;
        return appInstalledOrNot(bundleID);
    }

    /**
     * Opens the link in whatever app handles ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK lets this start
     * from a non-activity context. It returns false for a null link or when starting the activity
     * throws.
     */
    public static boolean openUrl(String fullurl) {
        boolean openedSuccess = false;
        if (fullurl != null) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullurl));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(browserIntent);
                openedSuccess = true;
            } catch (Exception ex) {
                String errorlog = ex.getMessage();
                if (errorlog != null && errorlog.length() > 100) {
                    errorlog.substring(0, 99);
                }
            }
        }
        return openedSuccess;
    }
    //endregion

    //region Log Debug
    private static void ShowLog(String msg) {
        // Debug-level output, controlled by SetLog and by the log flag Unity passes to
        // ActiveUnity.
        if (isShowLog) Log.d(TAG, "Native ShowLog: " + msg);
    }
    //endregion

    @Override
    public void OnBackKey() {

    }

    /**
     * Chooses between the video and banner paths in RequestShowAds and which callbacks
     * OnRequestAdsFail uses.
     */
    public enum AdsType {
        RewardVideoAds,
        IntertitialAds,
        BannerAds,
        BannerFullAds,
    }

    //region Callback Ads
    public enum AdsStatus {
        None,
        /**
         * AdsCallShow is the only state in which OnShowInHouseAds launches an ad.
         */
        AdsCallShow,
        AdsInShow,
        AdsFinish
    }

    /**
     * Result of config processing, kept in crAds.
     */
    public enum CRAds {
        InHouse,
        NotUse,
        NotLoadingFinish,
        NotInitial
    }

    /**
     * Banner types get no failure callback here; only the two video types do.
     */
    public void OnRequestAdsFail() {
        if (adsTypeCurrent == AdsType.IntertitialAds) {
            OnInterstitialRequestFailed();
        } else if (adsTypeCurrent == AdsType.RewardVideoAds) {
            OnRewardedVideoAdRequestFailed();
        }
    }

    /**
     * Sends to the fixed object name "InHouseCrossPromotion", which equals the default
     * unityProxyObjectName, and clears the pending error text the same way UnityCallBack does.
     */
    public static void OnInitAdsFail() {
        Log.e(TAG, "Cpro_init_fail");
        String msgError = "Cpro_init_fail" + errorEventCallBack;
        UnityPlayer.UnitySendMessage("InHouseCrossPromotion", "LogEvent", msgError);
        errorEventCallBack = "";
    }

    /**
     * Called from CheckCountryAllowShowAds. It resets the show state so a request can start once
     * loading is done.
     */
    @Override
    public void OnInitIntertitialAds() {
        Log.e("Cpro", "OnInitIntertitialAds");
        adsStatus = AdsStatus.None;
        UnityCallBack("fullads_init");
    }

    /**
     * Fired by CallShowAdsFromApp before the show delay, so the request event is sent even when
     * the show later fails.
     */
    @Override
    public void OnInterstitialRequest() {
        Log.e(TAG, "Cpro_Request");
        RequestDataEventApi("Cpro_Request");
        UnityCallBack("Cpro_Request");
    }

    @Override
    public void OnInterstitialRequestFailed() {
        adsStatus = AdsStatus.None;
        Log.e(TAG, "Cpro_error");
        RequestDataEventApi("Cpro_error");
        UnityCallBack("fullads_error");
    }

    /**
     * A successful load runs ProcessInHouseConfig again, which picks and preloads the next ad
     * before the event is posted.
     */
    @Override
    public void OnInterstitialRequestSuccess() {
        Log.e(TAG, "Cpro_loaded");
        adsStatus = AdsStatus.None;
        ProcessInHouseConfig();
        RequestDataEventApi("Cpro_loaded");
        UnityCallBack("Cpro_loaded");
    }

    @Override
    public void OnInterstitialShowSuccess() {
        Log.e(TAG, "fullads_show");
        RequestDataEventApi("fullads_show");
        UnityCallBack("fullads_show");
    }

    /**
     * The close event is posted before OnCloseAds resets state, so it still describes the ad that
     * was shown.
     */
    @Override
    public void OnInterstitialClosed() {
        Log.e(TAG, "fullads_close");
        RequestDataEventApi("fullads_close");
        UnityCallBack("fullads_close");
        OnCloseAds();
        TimerScheduler.GetTimerScheduler().Stop_10sView();
    }

    @Override
    public void OnInterstitialEnd() {
        Log.e(TAG, "fullads_end");
        RequestDataEventApi("fullads_end");
        UnityCallBack("fullads_end");
    }

    /**
     * The link is opened before the click event is posted; the event reads the item from the
     * helper, which Reset does not clear.
     */
    @Override
    public void OnInterstitialClicked() {
        Log.e(TAG, "fullads_click");
        OnClickedVideoAds();
        RequestDataEventApi("fullads_click");
        UnityCallBack("fullads_click");
    }

    @Override
    public void OnInitRewardAds() {
        Log.e(TAG, "OnInitRewardAds");
        adsStatus = AdsStatus.None;
        UnityCallBack("videoads_init");
    }

    @Override
    public void OnRewardVideoRequest() {
        Log.e(TAG, "Cpro_Request");
        RequestDataEventApi("Cpro_Request");
        UnityCallBack("Cpro_Request");
    }

    @Override
    public void OnRewardVideoShowSuccess() {
        Log.e(TAG, "videoads_show");
        RequestDataEventApi("videoads_show");
        UnityCallBack("videoads_show");
    }

    @Override
    public void OnRewardVideoClosed() {
        Log.e(TAG, "videoads_close");
        RequestDataEventApi("videoads_close");
        UnityCallBack("videoads_close");
        OnCloseAds();
        TimerScheduler.GetTimerScheduler().Stop_10sView();
    }

    /**
     * Same as the interstitial success path, except that no message is sent to Unity.
     */
    @Override
    public void OnRewardedVideoAdsRequestSuccess() {
        adsStatus = AdsStatus.None;
        Log.e(TAG, "Cpro_loaded");
        ProcessInHouseConfig();
        RequestDataEventApi("Cpro_loaded");
    }

    @Override
    public void OnRewardedVideoAdEnded() {
        Log.e(TAG, "videoads_end");
        RequestDataEventApi("videoads_end");
        UnityCallBack("videoads_end");
    }

    @Override
    public void OnRewardedVideoAdRequestFailed() {
        adsStatus = AdsStatus.None;
        Log.e(TAG, "Cpro_error");
        RequestDataEventApi("Cpro_error");
        UnityCallBack("videoads_error");
    }

    /**
     * Opens the link and posts the click event; unlike the interstitial click, no message is sent
     * to Unity.
     */
    @Override
    public void OnRewardedVideoAdClicked() {
        Log.e(TAG, "videoads_click");
        OnClickedVideoAds();
        RequestDataEventApi("videoads_click");
    }

    /**
     * Skipped when no config is loaded here, for example after Reset has cleared inHouseAdsData.
     */
    @Override
    public void OnVideoads_10sview() {
        if (inHouseAdsData != null) {
            Log.e(TAG, "videoads_10sview");
            RequestDataEventApi("videoads_10sview");
        }
    }

    @Override
    public void OnShowBannerAds() {
        Log.e(TAG, "bannerads_show");
        RequestDataBannerApi("bannerads_show");
    }

    @Override
    public void OnClickBannerAds() {
        Log.e(TAG, "bannerads_click");
        OnClickedBannerAds();
        RequestDataBannerApi("bannerads_click");
    }

    /**
     * RequestDataEventApi reports the full-banner item only when adsTypeCurrent is BannerFullAds;
     * otherwise it reports the item for the current type.
     */
    @Override
    public void OnClickBannerFullAds() {
        Log.e(TAG, "bannerads_full_click");
        OnClickedBannerFullAds();
        RequestDataEventApi("bannerads_full_click");
    }
    //endregion

    //region Backend POST request
    public class RequestInfo extends AsyncTask<String, Integer, String> {
        /**
         * The id is set on the background thread and read in onPostExecute, so each task instance
         * serves exactly one request.
         */
        private String jsonData = "";
        private String id = "";

        @Override
        protected String doInBackground(String... urls) {
            return RequestDataInfo(urls[0], urls[1], urls[2]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The callback is looked up by this task's id and is not removed, so it could be found
            // again until Reset clears the map.
            if (mapCallback.containsKey(id)) {
                AmaResponse ama = mapCallback.get(id);
                if (ama != null) {
                    ama.onSuccess(result);
                }
            }
        }

        /**
         * Builds a form body of URL-encoded key=value pairs joined by "&". With the single data
         * field it becomes "data=" plus the encoded JSON, and an empty map gives an empty body.
         */
        private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            return result.toString();
        }

        /**
         * Sends a form POST with 15-second connect and read timeouts and returns the body of a 200
         * reply as one string without line breaks. Any other status gives an empty string, and any
         * exception gives null.
         */
        private String RequestDataInfo(String _url, String _id, String _json) {
            jsonData = _json;
            id = _id;
            String result = "";
            InputStream in;
            try {
                URL url = new URL(_url);

                HashMap<String, String> postDataParams = new HashMap<String, String>();
                // A body of one character or less, including the empty string used for clicks,
                // sends no fields at all.
                if (jsonData.length() > 1)
                    postDataParams.put("data", jsonData);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                conn.connect();

                // getResponseCode sends the request and waits for the reply, so the status is
                // known before the body is read.
                int code = conn.getResponseCode();
                if (code == 200) {
                    in = new BufferedInputStream(conn.getInputStream());
                    if (in != null) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            result += line;
                        }
                    }
                    in.close();
                }
            } catch (Exception e) {
                // null separates a failed request from a non-200 reply, which returns an empty
                // string; callbacks check for null before using the result.
                result = null;
                Log.e(TAG, "AmaCP RequestDataInfo exception " + _url + "," + e.toString());
            }
            return result;
        }
    }
    //endregion

    //region Check Config From Download
    public class RequestInfoJson extends AsyncTask<String, Integer, JSONObject> {
        /**
         * isLog is stored from the second argument and not read again in this class.
         */
        private String isLog = "no";
        private String id = "";

        @Override
        protected JSONObject doInBackground(String... urls) {
            return RequestDataInfo(urls[0], urls[1], urls[2]);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (mapCallback.containsKey(id)) {
                AmaResponse ama = mapCallback.get(id);
                if (ama != null) {
                    ama.onSuccess(json);
                }
            }
        }

        /**
         * Performs a plain GET and parses the body as a JSON object. An empty body, a non-200
         * reply, a parse failure or any exception returns null, which the callers check before
         * use.
         */
        private JSONObject RequestDataInfo(String _url, String _isLog, String _id) {
            isLog = _isLog;
            id = _id;
            InputStream in = null;
            JSONObject json;
            try {
                String result = "";
                URL url = new URL(_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // A non-200 code leaves the result empty, so the length check below returns null.
                int code = urlConnection.getResponseCode();
                if (code == 200) {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    if (in != null) {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null)
                            result += line;
                    }
                    in.close();
                    ShowLog("Download_Config_Success");
                } else {
                    ShowLog("Download_Config_Failed_" + code);
                }

                // The raw body is logged before parsing, so any config fetched this way appears in
                // the log.
                if (result.length() < 1) return null;
                Log.e(TAG, "AmaCP init 0  " + result);
                try {
                    json = new JSONObject(result);
                    Log.e(TAG, "AmaCP init 1 " + json);
                    return json;
                } catch (Exception ex) {
                    return null;
                }
            } catch (Exception e) {
                Log.e(TAG, "AmaCP RequestDataInfo Json:" + e.toString());
                return null;
            }
        }
    }
    //endregion

    //region Download And Cache for Video , Image, etc
    public class DownloadAndCacheData extends AsyncTask<String, Integer, Boolean> {
        /**
         * Holds the request id for onPostExecute, as in the other tasks.
         */
        private String id = "";

        @Override
        protected Boolean doInBackground(String... urls) {
            return DownloadAndCacheData(urls[0], urls[1], urls[2]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mapCallback.containsKey(id)) {
                AmaResponse ama = mapCallback.get(id);
                if (ama != null) {
                    ama.onSuccess(result);
                }
            }
        }

        /**
         * An existing file returns null without any network use. Otherwise the URL is streamed
         * into the AmaCP folder under the app's files directory in 1 KB chunks. A completed copy
         * returns true, and an exception returns null.
         */
        private Boolean DownloadAndCacheData(String _url, String filename, String _id) {
            id = _id;
            // Because an existing file returns null, callers check the file on disk rather than
            // trusting the result.
            if (FileUtilities.CheckFileExist(mContext, filename)) {
                Log.d(TAG, "DownloadAndCacheData File Exist: " + filename);
                return null;
            } else {
                try {
                    URL url = new URL(_url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    FileUtilities.MakeSureDirectoryExists(mContext);
                    InputStream inputStream = urlConnection.getInputStream();
                    // The folder is the same one FileUtilities.MakeSureDirectoryExists prepares
                    // just above, under the app's internal files directory.
                    String filePath = mContext.getFilesDir().getPath() + "/AmaCP/";
                    Log.d(TAG, "DownloadAndCacheData->FilePath:" + filePath + filename);

                    File file = new File(filePath, filename);

                    FileOutputStream fileOutput = new FileOutputStream(file);
                    // read returns -1 at the end of the stream, so the loop ends after the last
                    // chunk is written.
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                    fileOutput.close();
                    if (buffer != null && buffer.length > 0) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (final Exception e) {
                    ShowLog("AmaCP Error:" + e.getMessage());
                    return null;
                }
            }
        }
    }

    public class DownloadAndCacheDataImage extends AsyncTask<String, Integer, List<String>> {
        /**
         * Returns a three-item list: the image URL, the video URL and the local image path. The
         * path is empty when the download fails.
         */
        private String id = "";

        @Override
        protected List<String> doInBackground(String... urls) {
            return DownloadAndCacheData(urls[0], urls[1], urls[2], urls[3]);
        }

        @Override
        protected void onPostExecute(List<String> result) {
            if (mapCallback.containsKey(id)) {
                AmaResponse ama = mapCallback.get(id);
                if (ama != null) {
                    ama.onSuccess(result);
                }
            }
        }

        private List<String> DownloadAndCacheData(String _url, String filename, String videoUrl, String _id) {
            Log.d(TAG, "Trying to DownloadAndCacheDataImage: " + _url);
            List<String> result = new ArrayList<>();
            // The two URLs are added first, so the local path is always at index 2, where
            // preloadDataNew reads it.
            result.add(_url);
            result.add(videoUrl);

            id = _id;
            // An existing file gives its full path without downloading it again.
            if (FileUtilities.CheckFileExist(mContext, filename)) {
                Log.d(TAG, "DownloadAndCacheDataImage File Exist: " + filename);
                String filePath = FileUtilities.GetFullLocalPathLink(mContext, filename);
                result.add(filePath);
            } else {
                try {
                    URL url = new URL(_url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    FileUtilities.MakeSureDirectoryExists(mContext);
                    InputStream inputStream = urlConnection.getInputStream();
                    String filePath = mContext.getFilesDir().getPath() + "/AmaCP/";
                    Log.d(TAG, "DownloadAndCacheDataImage->FilePath:" + filePath + filename);

                    File file = new File(filePath, filename);

                    FileOutputStream fileOutput = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                    fileOutput.close();
                    if (buffer != null && buffer.length > 0) {
                        result.add(filePath + filename);
                        return result;
                    } else {
                        result.add("");
                        return result;
                    }
                } catch (final Exception e) {
                    ShowLog("AmaCP Error:" + e.getMessage());
                }
                // The empty path is added only after a caught exception, keeping the list at three
                // items.
                result.add("");
            }
            return result;
        }
    }

    /**
     * Returns a two-item list: the video URL, then the local path, which is empty on failure.
     * downloadVideo reads the path at index 1.
     */
    public class DownloadAndCacheDataVideo extends AsyncTask<String, Integer, List<String>> {
        private String id = "";

        @Override
        protected List<String> doInBackground(String... urls) {
            return DownloadAndCacheData(urls[0], urls[1], urls[2]);
        }

        @Override
        protected void onPostExecute(List<String> result) {
            if (mapCallback.containsKey(id)) {
                AmaResponse ama = mapCallback.get(id);
                if (ama != null) {
                    ama.onSuccess(result);
                }
            }
        }

        private List<String> DownloadAndCacheData(String _url, String filename, String _id) {
            Log.d(TAG, "Trying to DownloadAndCacheDataVideo: " + _url);
            List<String> result = new ArrayList<>();
            result.add(_url);
            id = _id;
            // An existing file gives its full path without a download, so downloadVideo marks the
            // video as loaded at once.
            if (FileUtilities.CheckFileExist(mContext, filename)) {
                Log.d(TAG, "DownloadAndCacheDataVideo File Exist: " + filename);
                String filePath = FileUtilities.GetFullLocalPathLink(mContext, filename);
                result.add(filePath);
            } else {
                try {
                    URL url = new URL(_url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    FileUtilities.MakeSureDirectoryExists(mContext);
                    InputStream inputStream = urlConnection.getInputStream();
                    String filePath = mContext.getFilesDir().getPath() + "/AmaCP/";
                    Log.d(TAG, "DownloadAndCacheDataVideo->FilePath:" + filePath + filename);

                    File file = new File(filePath, filename);

                    FileOutputStream fileOutput = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                    fileOutput.close();
                    if (buffer != null && buffer.length > 0) {
                        result.add(filePath + filename);
                        return result;
                    } else {
                        result.add("");
                        return result;
                    }
                } catch (final Exception e) {
                    ShowLog("AmaCP Error:" + e.getMessage());
                }
                result.add("");
            }
            return result;
        }
    }
    //endregion
}
