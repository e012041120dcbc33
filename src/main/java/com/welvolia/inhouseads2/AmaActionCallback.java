package com.welvolia.inhouseads2;

// The ad events that the ad views report to the plug-in
public interface AmaActionCallback {
    void OnInfoAdNetwork();

    void OnBackKey();

    //region Interstitial
    void OnInitIntertitialAds();

    void OnInterstitialRequest();

    void OnInterstitialRequestFailed();

    void OnInterstitialRequestSuccess();

    void OnInterstitialShowSuccess();

    void OnInterstitialClosed();

    void OnInterstitialEnd();

    void OnInterstitialClicked();
    //endregion

    //region Reward video
    void OnInitRewardAds();

    void OnRewardVideoRequest();

    void OnRewardVideoShowSuccess();

    void OnRewardVideoClosed();

    void OnRewardedVideoAdsRequestSuccess();

    void OnRewardedVideoAdEnded();

    void OnRewardedVideoAdRequestFailed();

    void OnRewardedVideoAdClicked();

    /**
     * TimerScheduler posts this on the main looper 10 s after Scheduler_10sView unless
     * Stop_10sView runs first.
     */
    void OnVideoads_10sview();
    //endregion

    //region Banner
    void OnShowBannerAds();

    void OnClickBannerAds();

    void OnClickBannerFullAds();
    //endregion
}
