/*
 * Rotates in-house cross-promotion banners and shows each one as an overlay on the current Unity
 * activity. InitDataBanner starts the cycle: ProcessInHouseConfig filters the configured cross
 * items, picks one with a rotating index kept in the plugin cache and chooses its banner variant,
 * and PreloadData resolves an image path (a streamed link, a cached file or a fresh download)
 * before calling ShowBannerAds. Showing passes through an optional delay, a status gate and a
 * timeout check before the overlay is inflated on the UI thread. Each shown banner schedules
 * LoadBannerNext, which removes it after the variant's time_show seconds and runs selection again.
 * The chosen item and variant are shared with the InHouseDataHelper singleton, and ResetData
 * clears both copies.
 */
package com.welvolia.inhouseads2;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Used as a process-wide singleton through getInstance rather than as a launched activity; its
 * fields carry one banner's state between the selection, preload and show steps.
 */
public class InHouseBanner extends Activity {
    private static final String TAG = "AmaCP";
    public static final String PREF_AMA_BANNER_FIRST = "AmaCP_Banner_First";
    public static final String PREF_AMA_BANNER_INDEX = "AmaCP_Banner_Index";
    public static final String PREF_AMA_IMAGE_BANNER_CACHE= "AmaCP_Image_Banner";

    /**
     * Static, so a non-null value means initialization already ran and later InitDataBanner calls
     * are ignored.
     */
    public static Context mContext = null;
    static InHouseBanner s_instance;

    private String finalVideoLink = "";
    private String finalImageLink = "";
    private String finalIconLink = "";

    private CrossElement currentBannerItem;
    private CrossElementVariant currentBannerItemVar;
    /**
     * Whole seconds since the epoch at the latest show request; ProcessShowInHouseAds measures
     * time_wait_ads from here.
     */
    private long timeBeginCallShowAd = 0;
    private boolean isCallShowAds = false;
    /**
     * Becomes true once an image path is ready; variants with loading_type "cached" are shown only
     * while this is true, and each selection round resets it.
     */
    private boolean isLoadBannerCrossSuccess = false;
    /**
     * Moves from None to AdsCallShow in ShowAdsInternal, to AdsInShow while the overlay is
     * requested, and back to None in OnShowInHouseAds.
     */
    private InHouseAdsPlugin.AdsStatus adsStatus = InHouseAdsPlugin.AdsStatus.None;
    /**
     * Tracks whether the overlay is attached, so ShowBannerOverlay and HideBannerOverlay each act
     * only from the opposite state.
     */
    private BannerStatus bannerStatus = BannerStatus.Hide;

    /**
     * Creates the shared instance on first call; later calls return that same object.
     */
    public static InHouseBanner getInstance() {
        if (s_instance == null) {
            s_instance = new InHouseBanner();
        }
        return s_instance;
    }

    /**
     * Only the first call runs selection; after that the cycle continues only through
     * LoadBannerNext.
     */
    public void InitDataBanner(Context context) {
        if (mContext == null) {
            mContext = context;
            ProcessInHouseConfig();
        }
    }

    /**
     * Nothing happens on devices below MINIMUM_API_SUPPORT.
     */
    public void ShowBannerAds() {
        if (Build.VERSION.SDK_INT >= InHouseDataHelper.GetInHouseDataHelper().MINIMUM_API_SUPPORT) {
            boolean isShowImmediate = true;
            float timedelay = 0;

            // A delay under 0.1 seconds, or no ads data at all, means the banner is shown at once.
            if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData != null && InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_delay_show >= 0.1f) {
                timedelay = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_delay_show;
                isShowImmediate = false;
            }

            if (isShowImmediate) {
                ShowAdsInternal();
            } else {
                // Seconds become milliseconds, e.g. a time_delay_show of 1.5 gives 1500 ms; the
                // Handler is bound to the looper of the calling thread.
                int timeMilisecond = (int) (1000 * timedelay);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        ShowAdsInternal();
                    }
                }, timeMilisecond);
            }
        }
    }

    /**
     * Uses the variant's time_show in seconds, e.g. 30 gives 30000 ms. It reads
     * currentBannerItemVar immediately, so it must run after a variant has been selected, as it
     * does when ShowBannerOverlay calls it.
     */
    public void LoadBannerNext() {
        int timeMilisecond = currentBannerItemVar.time_show;
        timeMilisecond = timeMilisecond * 1000;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Clearing the helper's variant first lets the next GetCurrentBannerItem detect a
                // missing ads_type 1 variant; selection then starts from the index that
                // OnShowInHouseAds advanced.
                ResetData();
                HideBannerOverlay();
                ProcessInHouseConfig();
            }
        }, timeMilisecond);
    }

    //-----------------------------------------------------------------------
    //Show Ads
    //-----------------------------------------------------------------------
    private void ShowAdsInternal() {
        timeBeginCallShowAd = System.currentTimeMillis() / 1000;
        isCallShowAds = true;
        // Only a status of None advances; a request made while one is pending just refreshes the
        // timestamp.
        if (adsStatus == InHouseAdsPlugin.AdsStatus.None) {
            adsStatus = InHouseAdsPlugin.AdsStatus.AdsCallShow;
            // Display goes ahead only when an advertising id is known.
            if (!InHouseDataHelper.GetInHouseDataHelper().advertisingId.isEmpty()) {
                ProcessShowInHouseAds();
            }
        }
    }

    /**
     * Copies the current selection from the helper, then shows it only if the helper is
     * initialized, ads data exists and this instance is still waiting on a show request.
     */
    private void ProcessShowInHouseAds() {
        currentBannerItem = InHouseDataHelper.GetInHouseDataHelper().currentBannerItem;
        currentBannerItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
        if (InHouseDataHelper.GetInHouseDataHelper().isInitial && InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData != null && adsStatus == InHouseAdsPlugin.AdsStatus.AdsCallShow) {
            long currentTimeSecond = System.currentTimeMillis() / 1000;
            // Gives up if too long has passed since the request, e.g. a request at second 100, now
            // 112 and time_wait_ads 10 gives 12 > 10, so the status returns to None and nothing is
            // shown.
            if (currentTimeSecond - timeBeginCallShowAd > InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_wait_ads) {
                adsStatus = InHouseAdsPlugin.AdsStatus.None;
            } else {
                if (currentBannerItemVar != null) {
                    // "cached" variants wait until their image is ready; every other loading type
                    // is shown at once.
                    if ("cached".equals(currentBannerItemVar.loading_type)) {
                        if (isLoadBannerCrossSuccess)
                            OnShowInHouseAds();
                    } else
                        OnShowInHouseAds();
                }
            }
        }
    }

    private void OnShowInHouseAds() {
        Log.d(TAG, "OnShowInHouseAds " + finalImageLink);
        if (adsStatus == InHouseAdsPlugin.AdsStatus.AdsCallShow) {
            // Advances the persisted rotation index, e.g. from 2 to 3, so the next selection round
            // starts at the following item.
            int bannerIndex = InHouseAdsPlugin.getInstance().GetCacheInt(InHouseBanner.PREF_AMA_BANNER_INDEX, 0);
            bannerIndex++;
            InHouseAdsPlugin.getInstance().SetCacheInt(InHouseBanner.PREF_AMA_BANNER_INDEX, bannerIndex);
            adsStatus = InHouseAdsPlugin.AdsStatus.AdsInShow;
            ShowBannerOverlay();
        }
        // Resets whether or not a show happened, so a later ShowAdsInternal can pass its None
        // check.
        adsStatus = InHouseAdsPlugin.AdsStatus.None;
    }

    /**
     * Clears both the local and the helper copies; GetCurrentBannerItem tests the helper's variant
     * for null to decide whether to move to the next item.
     */
    private void ResetData() {
        currentBannerItem = null;
        currentBannerItemVar = null;
        InHouseDataHelper.GetInHouseDataHelper().currentBannerItem = null;
        InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar = null;
    }


    private void HideBannerOverlay() {
        // bannerStatus changes only after the posted runnable runs on the UI thread.
        if(bannerStatus == BannerStatus.Show) {
            Activity currentActivity = UnityPlayer.currentActivity;
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    FrameLayout layout = currentActivity.findViewById(android.R.id.content);
                    // View.inflate with a root appends the overlay last, so removing the last
                    // child of the content frame takes off what ShowBannerOverlay added.
                    layout.removeViewAt(layout.getChildCount() - 1);
                    bannerStatus = BannerStatus.Hide;
                }
            });
        }
    }

    /**
     * The UI work is posted, while the plugin callback and the LoadBannerNext timer start right
     * away on the caller's thread.
     */
    private void ShowBannerOverlay() {
        if(bannerStatus == BannerStatus.Hide) {

            Activity currentActivity = UnityPlayer.currentActivity;
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    FrameLayout layout = currentActivity.findViewById(android.R.id.content);
                    // Inflating with the content frame as root attaches the overlay and returns
                    // that frame, so the lookups below search the whole content view.
                    View view = View.inflate(currentActivity, R.layout.overlay_layout, layout);

                    ImageView bannerGifImageView = (ImageView) view.findViewById(R.id.banner);
                    ImageView bannerImageView = (ImageView) view.findViewById(R.id.bannerImageView);
                    Button buttonInfoAdNetwork = (Button) view.findViewById(R.id.buttonInforAdNetwork);

                    // The info button forwards to the plugin, and both image views send taps to
                    // OnClickStore.
                    buttonInfoAdNetwork.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            InHouseAdsPlugin.getInstance().OnInfoAdNetwork();
                        }
                    });

                    bannerImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            OnClickStore();
                        }
                    });
                    bannerGifImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            OnClickStore();
                        }
                    });

                    // Both image views start hidden, and only the one matching the image source is
                    // made visible below.
                    bannerImageView.setVisibility(View.INVISIBLE);
                    bannerGifImageView.setVisibility(View.INVISIBLE);

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int height = displayMetrics.heightPixels;
                    int width = displayMetrics.widthPixels;

                    // Links of five characters or fewer are skipped, which leaves the overlay with
                    // no visible image.
                    if (finalImageLink.length() > 5) {
                        // Remote links are handed to InHouseBannerActivity.DownloadImage tagged
                        // "banner"; local paths are drawn here.
                        if (finalImageLink.contains("http")) {
                            new InHouseBannerActivity.DownloadImage().execute(finalImageLink, "banner");
                        } else {
                            try {
                                // GIFs go through Glide so they animate, with no disk cache
                                // because the file is already local; other images are decoded with
                                // BitmapFactory.
                                if (isGifBanner(finalImageLink)){
                                    bannerGifImageView.setVisibility(View.VISIBLE);
                                    Glide.with(currentActivity)
                                            .load(finalImageLink)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .into(bannerGifImageView);
                                } else {
                                    bannerImageView.setVisibility(View.VISIBLE);
                                    bannerImageView.setImageBitmap(BitmapFactory.decodeFile(finalImageLink));
                                }
                            } catch (Exception c) {
                                Log.w("Cpro", "Cpro Loading Image:" + c.getMessage());
                            }
                        }
                    }
                    bannerStatus = BannerStatus.Show;
                    Log.d(TAG, "ShowBannerOverlay End");
                }
            });
            InHouseAdsPlugin.getInstance().OnShowBannerAds();
            LoadBannerNext();
        }


    }

    /**
     * Both banner image views call this, and it reports the click to the plugin.
     */
    public void OnClickStore() {
        InHouseAdsPlugin.getInstance().OnClickBannerAds();
    }

    /**
     * A plain substring test, so a path such as "a.gif?x" also counts as a GIF.
     */
    private boolean isGifBanner(String urlImage) {
        return urlImage.contains(".gif");
    }

    /**
     * Builds sixteen fields, each ending in ';'. market_link replaces app_link when it is
     * non-empty, the margins are packed as "vleft,vtop,vright,vbottom" and loop_video is written
     * as "loop" or "none".
     */
    private String GetParametersInfo() {
        String urlForReturn = currentBannerItemVar.app_link;
        if (!currentBannerItemVar.market_link.isEmpty()) {
            urlForReturn = currentBannerItemVar.market_link;
        }

        String parameters = urlForReturn + ";";
        parameters += finalVideoLink + ";";
        parameters += finalImageLink + ";";
        parameters += finalIconLink + ";";

        parameters += currentBannerItemVar.close_location + ";";
        parameters += currentBannerItemVar.vleft + "," + currentBannerItemVar.vtop + "," + currentBannerItemVar.vright + "," + currentBannerItemVar.vbottom + ";";
        parameters += currentBannerItemVar.loading_type + ";";
        String loopPlayback = "none";
        if (currentBannerItemVar.loop_video)
            loopPlayback = "loop";
        parameters += loopPlayback + ";";
        parameters += currentBannerItemVar.badge_type + ";";
        parameters += currentBannerItemVar.banner_at_end + ";";
        parameters += currentBannerItemVar.time_show_close + ";";
        parameters += currentBannerItemVar.type_install_animation + ";";
        parameters += currentBannerItemVar.created_ads_date + ";";
        parameters += currentBannerItemVar.ads_type + ";";
        parameters += currentBannerItemVar.campaign_id + ";";
        parameters += currentBannerItemVar.time_show + ";";
        return parameters;
    }

    //-----------------------------------------------------------------------
    //Process InHouse Data
    //-----------------------------------------------------------------------
    private void ProcessInHouseConfig() {
        // Clears readiness so an image left over from the previous banner cannot satisfy the
        // "cached" check.
        isLoadBannerCrossSuccess = false;
        // The helper's isInitial flag follows the data's flag, and selection runs only when it is
        // set.
        if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData != null && InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.isInitial) {
            InHouseDataHelper.GetInHouseDataHelper().isInitial = true;
            ProcessingFilterCrossAds();
        } else {
            InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
        }
    }


    /**
     * Keeps only cross items whose bundle id the plugin's hasBundleID rejects and that differ from
     * currentBundleId.
     */
    private void ProcessingFilterCrossAds() {
        try {
            ArrayList<CrossElement> listFinalArray = new ArrayList<>();
            for (int i = 0; i < InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size(); i++) {
                String bundleId = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(i).bundle_id;
                if (!InHouseAdsPlugin.getInstance().hasBundleID(bundleId) && !bundleId.equals(InHouseAdsPlugin.getInstance().currentBundleId)) {
                    listFinalArray.add(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(i));
                }
            }


            if (listFinalArray.size() >= 1) {
                // The filtered list replaces the shared list, so later rounds start from items
                // that were already filtered.
                InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items = listFinalArray;
                InHouseDataHelper.GetInHouseDataHelper().isInitial = true;

                //get banner item and banner varient
                int bannerIndex = InHouseAdsPlugin.getInstance().GetCacheInt(InHouseBanner.PREF_AMA_BANNER_INDEX, 0);
                // A negative stored index is clamped to 0.
                if (bannerIndex < 0) bannerIndex = 0;

                // The type caps the rotation: "loopN" wraps to 0 when the index reaches N or the
                // list size, e.g. "loop5" with 3 items turns index 3 into 0. "loop" wraps only at
                // the list size, and any other type always uses index 0.
                if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop10")) {
                    if (bannerIndex >= 10 || bannerIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size())
                        bannerIndex = 0;
                } else if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop5")) {
                    if (bannerIndex >= 5 || bannerIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size())
                        bannerIndex = 0;
                } else if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop3")) {
                    if (bannerIndex >= 3 || bannerIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size())
                        bannerIndex = 0;
                } else if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop")){
                    if (bannerIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size())
                        bannerIndex = 0;
                } else bannerIndex = 0;

                GetCurrentBannerItem(bannerIndex);

                // GetCurrentBannerItem stores the variant in the helper and the item in this
                // object's field, and both are needed before preloading.
                currentBannerItemVar = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
                if (currentBannerItemVar != null && currentBannerItem != null) {
                    PreloadData();
                }

            }

        } catch (Exception e) {
            // Error messages are cut to 99 characters before logging.
            String error = e.getMessage();
            if (error != null && error.length() > 100) error = error.substring(0, 99);
            Log.e(TAG, "Cpro Banner exception: " + error);
        }
    }


    /**
     * If the item at index has no banner variants and a following item exists, that following item
     * is used instead.
     */
    private void GetCurrentBannerItem(int index) {
        currentBannerItem = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(index);
        if (currentBannerItem.variants_banner.size() == 0 && InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size() > index + 1) {
            currentBannerItem = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(index + 1);
        }

        if (currentBannerItem != null && currentBannerItem.variants_banner != null && currentBannerItem.variants_banner.size() >= 1) {
            //Filter Country
            if (InHouseAdsPlugin.getInstance().country != null && InHouseAdsPlugin.getInstance().country.length() > 0) {
                boolean isExistCountry = false;
                ArrayList<CrossElementVariant> listForNoCountry = new ArrayList<>();
                ArrayList<CrossElementVariant> listForHasCountry = new ArrayList<>();
                for (int i = 0; i < currentBannerItem.variants_banner.size(); i++) {
                    CrossElementVariant item = currentBannerItem.variants_banner.get(i);
                    if (item.region_ads != null && item.region_ads.length() >= 1) {
                        if (item.region_ads.toLowerCase().contains(InHouseAdsPlugin.getInstance().country)) {
                            listForHasCountry.add(item);
                            isExistCountry = true;
                        } else if (item.region_ads.toLowerCase().contains("others") || item.region_ads.toLowerCase().contains("all")) {
                            listForNoCountry.add(item);
                        }
                    } else
                        listForNoCountry.add(item);
                }
                // The filtered list is written back onto the shared item, so the filtering
                // persists across rounds.
                if (isExistCountry)
                    currentBannerItem.variants_banner = listForHasCountry;
                else
                    currentBannerItem.variants_banner = listForNoCountry;
            }

            if (currentBannerItem.variants_banner != null && currentBannerItem.variants_banner.size() >= 1) {
                InHouseDataHelper.GetInHouseDataHelper().currentBannerItem = currentBannerItem;
                // When several variants have ads_type 1, the last one wins.
                for (int i = 0; i < currentBannerItem.variants_banner.size(); i++) {
                    if (currentBannerItem.variants_banner.get(i).ads_type == 1) {
                        InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar = currentBannerItem.variants_banner.get(i);
                    }
                }
                // With no ads_type 1 variant it retries at the next index; otherwise it persists
                // the index passed in, which may be higher than the one the round started with.
                if (InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar == null) {
                    index++;
                    GetCurrentBannerItem(index);
                } else
                    InHouseAdsPlugin.getInstance().SetCacheInt(InHouseBanner.PREF_AMA_BANNER_INDEX, index);
            }
        }
    }


    //-----------------------------------------------------------------------
    //Preload Data
    //-----------------------------------------------------------------------
    private void PreloadData() {
        // Resolves finalImageLink in one of three ways, and each success ends in ShowBannerAds.
        CrossElementVariant item = InHouseDataHelper.GetInHouseDataHelper().currentBannerItemVar;
        if (item != null) {
            //----------------------------------------------------------
            //If loading streaming -> No need preload data
            //----------------------------------------------------------
            if (item.loading_type.toLowerCase().contains("streaming")) {
                finalImageLink = item.image_link;
                isLoadBannerCrossSuccess = true;
                ShowBannerAds();
            } else {
                //Check Banner Exist
                if (item.image_link.length() > 5) {
                    String cacheImageFile = FileUtilities.GetFileNameFromURL(item.image_link);
                    boolean isUseImageCache = false;
                    if (FileUtilities.CheckFileExist(InHouseDataHelper.GetInHouseDataHelper().mContext, cacheImageFile)) {
                        String last_cache = InHouseAdsPlugin.getInstance().GetCacheString(InHouseBanner.PREF_AMA_IMAGE_BANNER_CACHE, "");
                        // A local file is reused only if the cached link string equals this
                        // variant's link; any other file with that name is downloaded again.
                        if (last_cache.equals(item.image_link)) {
                            finalImageLink = FileUtilities.GetFullLocalPathLink(InHouseDataHelper.GetInHouseDataHelper().mContext, cacheImageFile);
                            isLoadBannerCrossSuccess = true;
                            isUseImageCache = true;
                            ShowBannerAds();
                        }
                    }

                    if (isUseImageCache == false) {
                        InHouseAdsPlugin.getInstance().DownloadDataAndCache(item.image_link, cacheImageFile, new AmaResponse() {
                            @Override
                            public void onSuccess(Object data) {
                                // After the download finishes, the file's existence is checked
                                // again, and only then does the local path become the banner
                                // image.
                                String cacheImageFile = FileUtilities.GetFileNameFromURL(item.image_link);
                                if (FileUtilities.CheckFileExist(InHouseDataHelper.GetInHouseDataHelper().mContext, cacheImageFile)) {
                                    finalImageLink = FileUtilities.GetFullLocalPathLink(InHouseDataHelper.GetInHouseDataHelper().mContext, cacheImageFile);
                                    isLoadBannerCrossSuccess = true;
                                    ShowBannerAds();
                                }
                            }
                        });
                    }
                }
            }
        }

    }

}
