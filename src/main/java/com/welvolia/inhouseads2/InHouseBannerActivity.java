/*
 * Shows a banner ad over the Unity player's current activity and reports clicks and stops to a
 * callback. ShowBannerAds adds an overlay layout to the activity's content frame, hides both
 * banner views, then fills one of them. A local path is read directly: GIFs go to the GIF view and
 * anything else is decoded as a bitmap. A link containing "http" is fetched by DownloadImage, and
 * setImage puts the result into the plain image view. Clicks and onStop go through
 * getAmaActionCallback, which falls back to the plugin singleton when no callback was assigned.
 */
package com.welvolia.inhouseads2;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;



public class InHouseBannerActivity extends DialogFragment implements View.OnClickListener
{
	//region GLOBAL VARIABLE DECLARATION
	private static String storeLink = "";
	private static String videoLink = "";
	private static String imageLink = "";
	private static String iconLink  = "";
	private static String closestatus = "";
	private static String showAdsType = "";
	private static String badgeType = "";
	private int _left;
	private int _top;
	private int _right;
	private int _bottom;
	private float timeDelayButtonClose = 0;
	//endregion

	public static AmaActionCallback amaActionCallback;
	public static InHouseBannerActivity getInstance(int num)
	{
		InHouseBannerActivity f = new InHouseBannerActivity();
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}
	private Window mDialogWindow;
	/**
	 * Static, so every instance shares it; it holds the bundle from whichever of onCreate,
	 * onActivityCreated or onViewCreated ran last.
	 */
	private static Bundle savedInstanceState;
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		InHouseBannerActivity.savedInstanceState = savedInstanceState;
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.banner_ads_layout, container, false);
		return v;
	}


	@Override
	public void onViewCreated(View v, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		InHouseBannerActivity.savedInstanceState = savedInstanceState;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Dialog without a title bar, using the Holo light dialog theme.
		int style = InHouseBannerActivity.STYLE_NO_TITLE, theme = android.R.style.Theme_Holo_Light_Dialog;
		setStyle(style, theme);
		InHouseBannerActivity.savedInstanceState = savedInstanceState;
	}


	public void ShowBannerAds(final String finalImageLink)
	{
		// Read once, so the runnable works on the activity that was current when ShowBannerAds was
		// called.
		final Activity currentActivity = UnityPlayer.currentActivity;
		// Views may only be changed on the UI thread, so inflation and local image loading both
		// run there.
		currentActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				FrameLayout root =(FrameLayout) currentActivity.findViewById(android.R.id.content);
				// With a non-null root, View.inflate attaches the layout to the content frame and
				// returns that frame, so the lookups below search the whole content view.
				view = View.inflate(currentActivity, R.layout.overlay_layout, root);
				bannerGifImageView = (GifImageView) view.findViewById(R.id.banner);

				bannerImageView = (ImageView) view.findViewById(R.id.bannerImageView);
				bannerImageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						OnClickStore();
					}
				});

				bannerGifImageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						OnClickStore();
					}
				});

				// Both views start hidden, so a link of five characters or fewer, or a failed
				// download, leaves no banner visible.
				bannerImageView.setVisibility(View.INVISIBLE);
				bannerGifImageView.setVisibility(View.INVISIBLE);
				imageLink = finalImageLink;
				DisplayMetrics displayMetrics = new DisplayMetrics();
				currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				int screenHeight = displayMetrics.heightPixels;
				int screenWidth = displayMetrics.widthPixels;
				if (imageLink.length()>5)
				{
					if (!imageLink.contains("http"))
					{
						try
						{
							// throws if the local file is missing
							new FileInputStream(new File(imageLink)).close();
							// Chosen by substring, so "a.gif" and also "x.gif.png" go to the GIF
							// view.
							if(accept(imageLink))
							{
								bannerGifImageView.setVisibility(View.VISIBLE);
								InputStream stream = new FileInputStream(imageLink);
								// The GIF view gets the full screen width and height in pixels
								// from the display metrics above.
								bannerGifImageView.setGifImageResource(stream,screenWidth,screenHeight,1);
								stream.close();

							}
							else
							{
								bannerImageView.setVisibility(View.VISIBLE);
								Bitmap bitmap = BitmapFactory.decodeFile(imageLink);
								bannerImageView.setImageBitmap(bitmap);

							}

						}
						catch (Exception e)
						{
							// A missing or unreadable file only logs a warning; the callback is
							// not told.
							Log.w("Cpro", "Cpro Loading Image:" + e.getMessage());
						}
					}
					else
					{
						// setImage always targets the plain image view, whatever type label is
						// passed here.
						DownloadImage downTask = new DownloadImage();
						downTask.execute(imageLink, "banner");
					}
				}
			}
		});

	}
	private View view = null;

	long currentPos = 0;


	/**
	 * Fetches a link in the background and passes the drawable to setImage on the UI thread; the
	 * parameters are the link and a type label.
	 */
	static public class DownloadImage extends AsyncTask<String, Integer, Drawable>
	{
		private String type = "";
		@Override
		protected Drawable doInBackground(String... arg0)
		{
			return downloadImage(arg0[0], arg0[1]);
		}

		@Override
		protected void onPostExecute(Drawable image)
		{
			setImage(image,type);
		}

		private Drawable downloadImage(String _url, String _type)
		{
			// Written on the worker thread and read in onPostExecute, which AsyncTask runs after
			// doInBackground returns.
			type = _type;
			Drawable d = null;
			try
			{
				URL url = new URL(_url);
				InputStream in = url.openStream();
				BufferedInputStream buf = new BufferedInputStream(in);
				Bitmap bMap = BitmapFactory.decodeStream(buf);
				if (in != null)
				{
					in.close();
				}
				if (buf != null)
				{
					buf.close();
				}
				d = new BitmapDrawable(bMap);
			}
			catch (Exception e)
			{
				// Any failure, such as a bad URL or a stream error, is logged and yields null,
				// which setImage ignores.
				Log.e("Error reading file", e.toString());
			}
			return d;
		}
	}

	private static ImageView bannerImageView = null;
	private static GifImageView bannerGifImageView = null;
	/**
	 * True when ".gif" appears anywhere in the path and the case matches exactly; "A.GIF" does not
	 * match.
	 */
	public static boolean accept(String pathname) {
		return pathname.contains(".gif");
	}
	@Override
	public void onClick(View view)
	{

	}

	private static void setImage(Drawable img,String type)
	{
		if (img == null)
		{
			return;
		}
		// Looks the view up in the activity that is current when the download finishes.
		ImageView imageView = (ImageView) UnityPlayer.currentActivity.findViewById(R.id.bannerImageView);
		imageView.setImageDrawable(img);
		imageView.setVisibility(View.VISIBLE);
	}

	public static AmaActionCallback getAmaActionCallback()
	{
		// A callback assigned before first use takes precedence over the plugin singleton.
		if(amaActionCallback==null)
		{
			amaActionCallback = InHouseAdsPlugin.getInstance();
		}
		return amaActionCallback;

	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Each time the fragment stops, the callback receives a back-key event.
		getAmaActionCallback().OnBackKey();

	}


	@Override
	public void onStart()
	{
		super.onStart();
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Resumes a player, if one is set, at currentPos.
		if (player != null)
		{
			player.setPlayWhenReady(true);
			player.seekTo(currentPos);
		}
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (player != null)
		{
			player.release();
		}
	}

	private SimpleExoPlayer player;
	private FrameLayout bannerLayout;

	Context mContext;


	public void OnClickStore()
	{
	getAmaActionCallback().OnClickBannerAds();

	}

}
