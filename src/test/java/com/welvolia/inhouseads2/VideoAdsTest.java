package com.welvolia.inhouseads2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest extends AdsTestSupport {
    @Test
    public void showingBeforeInitialisationReportsTheReason() {
        InHouseAdsPlugin.ShowRewardAds();
        assertEquals("[InHouseCrossPromotion.LogEvent: Cpro_Request, InHouseCrossPromotion.LogEvent: videoads_errornull inHouseAdsData]", UnityMessages().toString());
    }
}
