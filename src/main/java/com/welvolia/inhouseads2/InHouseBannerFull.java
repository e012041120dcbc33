/*
 * Chooses a cross-promotion item to show as a full-screen banner ad, preloads its image, and later
 * launches InHouseVideoActivity with that item's settings. InitDataBannerFull must run first. It
 * filters the shared helper's cross_items, wraps a saved index to the rotation type, selects the
 * first item from there that has an ads_type 2 variant, and preloads that variant's image.
 * ShowBannerAdsFull, after an optional delay, moves adsStatus from None to AdsCallShow to
 * AdsInShow. It packs the variant's fields into a semicolon-separated "data" extra.
 */
package com.welvolia.inhouseads2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.welvolia.inhouseads2.InHouseAdsPlugin.AdsStatus;

import java.util.ArrayList;

public class InHouseBannerFull
{
	/**
	 * Used to start the ad activity; set by InitDataBannerFull.
	 */
	public static Context mContext;
	static InHouseBannerFull s_instance;
	/**
	 * Preference keys for the URL last stored in the image cache and for the banner rotation
	 * index.
	 */
	public static final String PREF_AMA_IMAGE_BANNER_FULL_CACHE = "AmaCP_Image_Banner_Full" ;
	public static final String PREF_AMA_BANNER_FULL_INDEX = "AmaCP_Banner_Full_Index" ;

	public static InHouseBannerFull getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new InHouseBannerFull();
		}
		return s_instance;
	}

	public void InitDataBannerFull(Context context)
	{
		mContext = context;
		ProcessInHouseConfig();
	}


	public void ShowBannerAdsFull()
	{
		int currentapiVersion = Build.VERSION.SDK_INT;
		boolean isShowImmediate = true;
		float timedelay = 0;
		// Devices below the helper's minimum API level never show the ad.
		if (currentapiVersion < InHouseDataHelper.GetInHouseDataHelper().MINIMUM_API_SUPPORT)
		{
			return;
		}

		if(   InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData!=null
				&&InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_delay_show>=0.1f)
		{
			isShowImmediate = false;
			timedelay = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_delay_show;
		}

		if(isShowImmediate)
		{
			ShowAdsInternal();
		}
		else
		{
			// Seconds to whole milliseconds, truncated: 1.5 gives 1500 and 0.2504 gives 250.
			// Delays below 0.1 s never reach here.
			int timeMilisecond = ((int) (timedelay*1000));
			// new Handler() binds to the calling thread's Looper, so this path needs a thread that
			// has one, such as the main thread.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					ShowAdsInternal();
				}
			}, timeMilisecond);
		}
	}

	private void ShowAdsInternal()
	{
		timeBeginCallShowAd =  System.currentTimeMillis()/1000;
		isCallShowAds = true;
		// Only a call made while idle proceeds; a call made during another one only updates the
		// fields above.
		if(adsStatus == AdsStatus.None)
		{
			adsStatus = AdsStatus.AdsCallShow;
			// With an empty advertising ID nothing is shown, and the check below returns the
			// status to None.
			if(!InHouseDataHelper.GetInHouseDataHelper().advertisingId.isEmpty())
			{
				ProcessShowInHouseAds();
			}
			// Every branch that returns normally leaves adsStatus at None, so the status blocks
			// re-entry only while a call runs.
			if(adsStatus == AdsStatus.AdsCallShow)
			{
				adsStatus = AdsStatus.None;
			}
		}
	}


	//region OVERRIDE AD SCHEDULE
	private void ProcessShowInHouseAds()
	{
		currentBannerFullItem = InHouseDataHelper.GetInHouseDataHelper().currentBannerFullItem;
		currentBannerFullItemVar = InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar;
		if(InHouseDataHelper.GetInHouseDataHelper().isInitial && InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData != null && adsStatus == AdsStatus.AdsCallShow)
		{
			long timeNow = System.currentTimeMillis()/1000;
			// Compares seconds; e.g. with time_wait_ads 5, a gap of 6 s drops the show.
			if((timeNow - timeBeginCallShowAd) > InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.time_wait_ads)
			{
				adsStatus = AdsStatus.None;
			}
			else
			{
				if(currentBannerFullItemVar!=null)
				{
					// A "cached" variant shows only after PreloadData has set
					// isLoadBannerCrossSuccess; any other loading type shows even if its preload
					// is unfinished.
					if("cached".equals(currentBannerFullItemVar.loading_type))
					{
						if(isLoadBannerCrossSuccess)
						{
							OnShowInHouseAds();
						}
					}
					else
					{
						OnShowInHouseAds();
					}
				}
			}
		}
	}


	private void OnShowInHouseAds()
	{
		// AdsInShow lasts only while the intent is built and started, and the status then returns
		// to None either way.
		if(adsStatus == AdsStatus.AdsCallShow)
		{
			adsStatus = AdsStatus.AdsInShow;
			String param = GetParametersInfo();
			Intent newIntent = new Intent(mContext, InHouseVideoActivity.class);
			newIntent.putExtra("data", param);
			mContext.startActivity(newIntent);
		}
		adsStatus = AdsStatus.None;
	}

	/**
	 * Builds fifteen ';'-terminated fields in fixed order: store link, video, image, icon, close
	 * location, margins as one "vleft,vtop,vright,vbottom" field (e.g. "0,10,0,20;"), loading
	 * type, "loop" or "none", badge type, banner_at_end, time_show_close, install animation,
	 * creation date, ads type and campaign ID.
	 */
	private String GetParametersInfo()
	{
		String _param = "";
		String _storeLink = currentBannerFullItemVar.app_link;
		// A non-empty market_link takes precedence over app_link.
		if(!currentBannerFullItemVar.market_link.isEmpty())
		{
			_storeLink = currentBannerFullItemVar.market_link;
		}
		_param += _storeLink+";";
		_param += finalVideoLink+";";
		_param += finalImageLink+";";
		_param += finalIconLink+";";
		_param += currentBannerFullItemVar.close_location+";";
		_param +=  ""+currentBannerFullItemVar.vleft+","+currentBannerFullItemVar.vtop+","+currentBannerFullItemVar.vright+","+currentBannerFullItemVar.vbottom+";";
		_param += currentBannerFullItemVar.loading_type+";";
		String loop_video = "none";
		if(currentBannerFullItemVar.loop_video)
		{
			loop_video = "loop";
		}

		_param += loop_video+";";
		_param += currentBannerFullItemVar.badge_type+";";
		_param += currentBannerFullItemVar.banner_at_end+";";
		_param += currentBannerFullItemVar.time_show_close+";";
		_param += currentBannerFullItemVar.type_install_animation+";";
		_param += currentBannerFullItemVar.created_ads_date+";";
		_param += currentBannerFullItemVar.ads_type+";";
		_param += currentBannerFullItemVar.campaign_id+";";
		return _param;
	}

	//endregion

	//region DATA PROCESSOR
	private void ProcessInHouseConfig()
	{
		// Reset first, so a "cached" item waits for the preload of the item chosen now.
		isLoadBannerCrossSuccess = false;
		if(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData!=null
				&& InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.isInitial)
		{
			// The helper's isInitial gates ProcessShowInHouseAds, and it stays true even if
			// filtering finds no eligible item.
			InHouseDataHelper.GetInHouseDataHelper().isInitial = true;
			ProcessingFilterCrossAds();
		}
		else
		{
			InHouseDataHelper.GetInHouseDataHelper().isInitial = false;
		}
	}


	private void ProcessingFilterCrossAds()
	{
		try
		{
			ArrayList<CrossElement> newcrossElements = new ArrayList<CrossElement>();
			for (int i = 0; i < InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size(); i++)
			{
				String bundleId = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(i).bundle_id;
				// Drops items whose bundle ID hasBundleID reports, as well as the item for the
				// app's own bundle ID.
				if (!InHouseAdsPlugin.getInstance().hasBundleID(bundleId) &&
						!bundleId.equals(InHouseAdsPlugin.currentBundleId))
				{
					newcrossElements.add(InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(i));
				}
			}
			// With no eligible item, cross_items is left unfiltered and nothing is selected or
			// preloaded.
			if (newcrossElements.size() >= 1)
			{
				InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items = newcrossElements;
				InHouseDataHelper.GetInHouseDataHelper().isInitial = true;
				int currentIndex = InHouseAdsPlugin.getInstance().GetCacheInt(PREF_AMA_BANNER_FULL_INDEX, 0);
				if(currentIndex<0)
				{
					currentIndex = 0;
				}

				// The saved index wraps at the rotation length. loop10, loop5 and loop3 cap it at
				// 10, 5 or 3, or at the list size if that is smaller; loop uses the list size; any
				// other type starts at 0. E.g. loop5 with 8 items keeps 4 but turns 5 into 0.
				if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop10"))
				{
					if (currentIndex >= 10 || currentIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size())
					{
						currentIndex = 0;
					}
				}
				else if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop5"))
				{
					if (currentIndex >= 5 || currentIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size())
					{
						currentIndex = 0;
					}
				}
				else if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop3"))
				{
					if (currentIndex >= 3 || currentIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size())
					{
						currentIndex = 0;
					}
				}
				else if (InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.type.equals("loop"))
				{
					if (currentIndex >= InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size())
					{
						currentIndex = 0;
					}
				}
				else
				{
					currentIndex = 0;
				}
				GetCurrentBannerItem(currentIndex);
				currentBannerFullItemVar = InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar;
				if(currentBannerFullItemVar!=null && currentBannerFullItem != null)
				{
					PreloadData();
				}
			}
		}
		catch (Exception ex)
		{
			String dataError = ex.getMessage();
			// Messages longer than 100 characters are cut to their first 99; a null message logs
			// as "null".
			if (dataError != null && dataError.length() > 100)
			{
				dataError = dataError.substring(0, 99);
			}
			Log.e(InHouseAdsPlugin.TAG, "Cpro Banner Full exception: " + dataError);
		}
	}


	//region ---------- GET CUSTOM BANNER ITEM ACTIVE --------------

	private CrossElement GetCurrentBanner(int index)
	{
		// Scans forward for the first item that has an ads_type 2 variant and leaves it in
		// currentBannerFullItem. The recursive result is discarded, but recursion updates that
		// same field. E.g. for [A without, B with] from 0, A is set, then the recursion sets B.
		// Running past the end clears the field and resets the saved index to 0.
		if (index < InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.size())
		{
			currentBannerFullItem = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(index);
			boolean isBanner = false;
			for (int j = 0; j < currentBannerFullItem.variants_banner.size(); j++)
			{
				if (currentBannerFullItem.variants_banner.get(j).ads_type == 2)
				{
					isBanner = true;
					currentBannerFullItem = InHouseDataHelper.GetInHouseDataHelper().inHouseAdsData.cross_items.get(index);
					break;
				}
			}
			if (!isBanner)
			{
				GetCurrentBanner(index + 1);
			}
		}
		else
		{
			currentBannerFullItem = null;
			InHouseAdsPlugin.getInstance().SetCacheInt(PREF_AMA_BANNER_FULL_INDEX, 0);
			return null;
		}
		return currentBannerFullItem;
	}

	/**
	 * Saves the index this call received, not where the item was found: starting at 0 with the
	 * match at 2 stores 0.
	 */
	private void GetCurrentBannerItem(int index)
	{
		GetCurrentBanner(index); //cross ads
		if (currentBannerFullItem != null)
		{
			if (currentBannerFullItem.variants_banner != null && currentBannerFullItem.variants_banner.size() >= 1)
			{
				InHouseDataHelper.GetInHouseDataHelper().currentBannerFullItem = currentBannerFullItem;
				// With no break, the last ads_type 2 variant wins when there are several.
				for (int i = 0; i < currentBannerFullItem.variants_banner.size(); i++)
				{
					if(currentBannerFullItem.variants_banner.get(i).ads_type == 2)
					{
						InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar = currentBannerFullItem.variants_banner.get(i);
					}
				}
				// Retries from the next index when no variant was picked; both the retry and this
				// call then save the incremented index.
				if(InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar==null)
				{
					index = index + 1;
					GetCurrentBannerItem(index);
				}
				InHouseAdsPlugin.getInstance().SetCacheInt(PREF_AMA_BANNER_FULL_INDEX, index);
			}
		}
	}


	//endregion



	//end region

	//region PRELOAD DATA
	private String finalImageLink = "";
	private String finalVideoLink = "";
	private String finalIconLink = "";
	/**
	 * Seconds since the epoch at the last ShowAdsInternal call.
	 */
	private long timeBeginCallShowAd = 0;
	private boolean isCallShowAds = false;
	/**
	 * Set once the image is usable, either because the item streams or because its cached file
	 * exists.
	 */
	private boolean isLoadBannerCrossSuccess = false;
	private AdsStatus adsStatus = AdsStatus.None;
	private CrossElement currentBannerFullItem;
	private CrossElementVariant currentBannerFullItemVar;

	private   void PreloadData()
	{
		final CrossElementVariant itemprocess = InHouseDataHelper.GetInHouseDataHelper().CurrentBannerFullItemVar;
		if (itemprocess != null)
		{
			String image_link = itemprocess.image_link;

			// Matches "streaming" in any case, e.g. "Streaming"; such items use the remote link
			// directly and count as loaded at once.
			if (itemprocess.loading_type.toLowerCase().contains("streaming"))
			{
				finalImageLink = itemprocess.image_link;
				isLoadBannerCrossSuccess = true;
			}
			else
			{
				// Links of five characters or fewer leave the flag false, so a "cached" item then
				// never shows.
				if (itemprocess.image_link.length() > 5)
				{
					final  String cacheImageFile = FileUtilities.GetFileNameFromURL(image_link);
					boolean isFindImageCross = false;
					if (FileUtilities.CheckFileExist(InHouseDataHelper.GetInHouseDataHelper().mContext,cacheImageFile))
					{
						String last_cache = InHouseAdsPlugin.getInstance().GetCacheString(PREF_AMA_IMAGE_BANNER_FULL_CACHE, "");
						// A file on disk is reused only if the preference still records this same
						// URL; otherwise the image is downloaded again under the same name.
						if (last_cache.equals(image_link))
						{
							finalImageLink = FileUtilities.GetFullLocalPathLink(InHouseDataHelper.GetInHouseDataHelper().mContext,cacheImageFile);
							isFindImageCross = true;
							isLoadBannerCrossSuccess = true;
						}
					}
					if (!isFindImageCross)
					{
						// The flag turns true only in onSuccess and only if the file then exists,
						// so a "cached" show requested earlier is skipped.
						InHouseAdsPlugin.getInstance().DownloadDataAndCache(image_link, cacheImageFile, new AmaResponse()
						{
							@Override
							public void onSuccess(Object response)
							{
								// Recomputed from the same link, so this gives the same name as
								// cacheImageFile.
								String cacheImageFile = FileUtilities.GetFileNameFromURL(itemprocess.image_link);
								if (FileUtilities.CheckFileExist(InHouseDataHelper.GetInHouseDataHelper().mContext,cacheImageFile))
								{
									finalImageLink = FileUtilities.GetFullLocalPathLink(InHouseDataHelper.GetInHouseDataHelper().mContext,cacheImageFile);
									isLoadBannerCrossSuccess = true;
								}
							}
						});
					}
				}
			}
		}
	}
	//endregion





}
