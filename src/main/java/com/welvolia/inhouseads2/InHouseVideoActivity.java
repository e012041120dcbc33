/*
 * Shows one full-screen in-house ad, driven by a semicolon-separated "data" string from the
 * launching intent. The ad is either an ExoPlayer video, a local or downloaded still or GIF image,
 * or a placeholder that types out an app name. The ad type in
 * InHouseAdsPlugin.getInstance().adsTypeCurrent picks which AmaActionCallback method each event
 * reports: request and show success, end, click and close. During video playback a worker thread
 * moves a progress bar across the video's duration; at 100% it shows the close button and an end
 * card. Close buttons, image clicks and back presses all go through onBackPressed, and onDestroy
 * releases the player and resets the plugin.
 */
package com.welvolia.inhouseads2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Of the VideoRendererEventListener methods below, only onVideoSizeChanged does anything, and it
 * only logs.
 */
public class InHouseVideoActivity extends Activity implements VideoRendererEventListener {
    private final static String TAG = "AmaCP";

    /**
     * Filled with the device's pixel height and width only when field 5 holds four comma-separated
     * margins; otherwise both stay 0.
     */
    public int bHeight, bWidth;

    /**
     * Video margins from field 5, in reference units. SetupVideo scales left and right against a
     * 600-unit width and top and bottom against a 1040-unit height.
     */
    private int vTop = 0, vLeft = 0, vBottom = 0, vRight = 0;
    /**
     * Scaling base for SetupVideo. The margin block replaces these with the device size. Without
     * it the defaults apply, so vLeft 30 becomes 30 * 640 / 600 = 32 px.
     */
    private int screenW = 640, screenH = 1136;
    /**
     * The empty defaults keep the later length and toLowerCase calls from failing when the data
     * extra is missing or too short.
     */
    private String storeLink = "", videoLink = "", imageLink = "", closestatus = "", showAdsType = "", iconLink = "", badgeType = "";
    /**
     * Seconds. A value of 0 or less shows the close button at once; otherwise the value is
     * multiplied by 1000 and truncated to milliseconds for the delayed post.
     */
    private float timeDelayButtonClose = 0;
    /**
     * Parsed with Boolean.parseBoolean, so any text other than a case-insensitive "true" gives
     * false. Read only when a non-looping video reaches STATE_ENDED.
     */
    private boolean bannerAtEnd = false;


    /**
     * closestatus containing "top" selects the top close button, otherwise the bottom one.
     * onBackPressed only closes while one of them has VISIBLE visibility.
     */
    private Button buttonCloseTop, buttonCloseBottom, buttonInfoAdNetworkTop;
    private Button backgroundClick, buttonInfoAdNetworkBottom;

    // VIDEO
    private FrameLayout videoLayout;
    /**
     * Created only in SetupVideo, so it stays null for image and placeholder ads; the lifecycle
     * methods check for null before using it.
     */
    private SimpleExoPlayer player;
    private ProgressBar progressBarVideo;
    /**
     * Assigned only in SetupVideo. EndCardVideoBanner uses it, and that method is reached only
     * through ProgressBar once a player reports STATE_READY.
     */
    private SimpleExoPlayerView simpleExoPlayerView;
    /**
     * backgroundArea holds GIFs, downloaded backgrounds and the placeholder look;
     * backgroundImageView holds locally decoded stills.
     */
    private ImageView backgroundArea, backgroundImageView;
    /**
     * End-card targets: endCardVideo takes GIF end cards through Glide, and endCardImageView takes
     * stills and downloaded images.
     */
    private ImageView endCardVideo, endCardImageView;
    /**
     * Placeholder pair, shown only when neither a video link nor an image link is usable.
     */
    private ImageView noAdsIcon;
    private TypeWriter noAdsAppName;

    // IMAGE
    private Button iconArea;


    Context mContext;
    private Button tagType;

    /**
     * Public and static, so one callback is shared by every instance of this activity. When
     * nothing has been assigned, getAmaActionCallback fills it lazily.
     */
    public static AmaActionCallback amaActionCallback = null;

    public void setContext(Context context) {
        mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup happens here. On recreation savedInstanceState is non-null, so the data
        // parsing inside is skipped and only the default hidden views appear.
        ShowVideoAds(savedInstanceState);
    }

    /**
     * Order matters: reset the progress state, report request success, inflate the layout, bind
     * views and their starting visibility, parse the data extra, then start the 5-second close
     * fallback and report show success.
     */
    private void ShowVideoAds(Bundle savedInstanceState) {

        // Resets the guard flag and counter that ProgressBar uses, so a new showing counts again
        // from 0%.
        isActiveProcessBar = false;
        progressStatus = 0;

        // Fires before any view exists, and also fires when the data extra later proves missing or
        // too short.
        RequestAdsSuccess();

        // Must come before every findViewById below, which would otherwise return null.
        setContentView(R.layout.video_ads_layout);


        videoLayout = (FrameLayout) findViewById(R.id.VideoLayout);
        videoLayout.setVisibility(View.VISIBLE);

        noAdsIcon = (ImageView) findViewById(R.id.no_ads_icon);
        noAdsIcon.setVisibility(View.INVISIBLE);

        noAdsAppName = (TypeWriter) findViewById(R.id.no_ads_app_name);
        noAdsAppName.setVisibility(View.INVISIBLE);


        buttonCloseTop = (Button) findViewById(R.id.buttonCloseTop);

        progressBarVideo = (ProgressBar) findViewById(R.id.progressBar);
        progressBarVideo.setVisibility(View.INVISIBLE);

        buttonInfoAdNetworkTop = (Button) findViewById(R.id.InfoAdNetworkTop);
        buttonInfoAdNetworkTop.setVisibility(View.INVISIBLE);
        // Both info buttons report the same callback. onPlayerStateChanged swaps which one is
        // visible once video is ready.
        buttonInfoAdNetworkTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAmaActionCallback().OnInfoAdNetwork();
            }
        });

        buttonInfoAdNetworkBottom = (Button) findViewById(R.id.InfoAdNetworkBottom);
        buttonInfoAdNetworkBottom.setVisibility(View.VISIBLE);
        buttonInfoAdNetworkBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAmaActionCallback().OnInfoAdNetwork();
            }
        });



        // Both close buttons take the same path as the Back key, so they close the ad only through
        // onBackPressed's visibility check.
        buttonCloseTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnCloseUI();
            }
        });
        buttonCloseBottom = (Button) findViewById(R.id.buttonCloseBottom);
        buttonCloseBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnCloseUI();
            }
        });
        // Hidden until ShowCloseButton, HideButtonClose, ShowAdsEnd, the end-of-video handler or
        // OnCloseUI makes one visible.
        buttonCloseTop.setVisibility(View.INVISIBLE);
        buttonCloseBottom.setVisibility(View.INVISIBLE);


        backgroundClick = (Button) findViewById(R.id.backgroundButton);
        // Every clickable surface (this button, both background views and both end-card views)
        // routes to OnClickStore, which reports the click and then closes the ad.
        backgroundClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickStore();
            }
        });

        backgroundArea = (ImageView) findViewById(R.id.background);
        backgroundArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickStore();
            }
        });
        backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
        backgroundImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickStore();
            }
        });

        // Clears any earlier drawable so a stale still can't show behind the new ad.
        backgroundImageView.setImageDrawable(null);
        backgroundArea.setVisibility(View.INVISIBLE);
        backgroundImageView.setVisibility(View.INVISIBLE);

        endCardImageView = (ImageView) findViewById(R.id.EndCardImageView);
        endCardImageView.setVisibility(View.INVISIBLE);
        endCardImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickStore();
            }
        });

        endCardVideo = (ImageView) findViewById(R.id.EndCard);
        endCardVideo.setVisibility(View.INVISIBLE);
        endCardVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClickStore();
            }
        });
        endCardVideo.setVisibility(View.INVISIBLE);

        endCardImageView.setVisibility(View.INVISIBLE);

        tagType = (Button) findViewById(R.id.tagType);


        iconArea = (Button) findViewById(R.id.iconarea);

        // Its margins change only when field 5 holds a valid four-part margin string.
        FrameLayout inhouseMargin = (FrameLayout) findViewById(R.id.inhouselayout);
        // Parsing happens only on first creation; a restored activity never reads the intent data.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String data = extras.getString("data");

                if (data != null && data.length() > 0) {
                    // Field layout: 0 store, 1 video, 2 image, 3 icon, 4 close position, 5
                    // margins, 6 ad type, 7 repeat, 8 badge, 9 banner at end, 10 close delay, 11
                    // play type, and optionally 15 app name.
                    String[] tmp = data.split(";");

                    // Needs at least 12 fields, or every field keeps its default. String.split
                    // drops trailing empty strings, so a string whose last fields are empty can
                    // have fewer than 12 entries and fail this check.
                    if (tmp != null && tmp.length > 11) {
                        storeLink = tmp[0];
                        videoLink = tmp[1];
                        imageLink = tmp[2];
                        iconLink = tmp[3];
                        closestatus = tmp[4];
                        String videoMargin = tmp[5];

                        // Icon paths of 10 characters or fewer leave the icon area as the layout
                        // defines it. A path containing "http" is downloaded asynchronously;
                        // anything else is read as a local file path.
                        if (iconLink != null && iconLink.length() > 10) {
                            if (iconLink.contains("http")) {

                                // Stays hidden until the download finishes, when setImage shows it
                                // with the downloaded drawable.
                                iconArea.setVisibility(View.INVISIBLE);
                                new DownloadImage().execute(iconLink, "icon");
                            } else {

                                try {
                                    final InputStream stream = new FileInputStream(new File(iconLink));
                                    // decodeStream returns null for undecodable data. The drawable
                                    // is still built, but it is applied and the height resized
                                    // only when the bitmap is non-null.
                                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                    Drawable drawable = new BitmapDrawable(getResources(), bitmap);

                                    if (bitmap != null) {

                                        iconArea.setBackground(drawable);

                                        // get width, height and bitmap ratio.
                                        int _w = bitmap.getWidth();
                                        int _h = bitmap.getHeight();
                                        float _ratio = _h * 1.0f / _w;

                                        int baseWDP = 900; // 900dp. base value.
                                        int baseHDP = 166; // 166 dp for width 900dp

                                        float baseRatio_ = baseHDP * 1.0f / baseWDP;
                                        // Height in dp = (_ratio * 60) / (166 / 900). For a
                                        // 200x100 icon: ratio 0.5, 30 / 0.1844 gives about 162.7
                                        // dp, which becomes about 325 px at density 2. The width
                                        // is left as the layout sets it.
                                        int newWDP = 60;

                                        // level 2: get height for new width: check baseRatio_ and new baseRatio_ = (_ratio * newWDP)/newWDP
                                        // in dp
                                        float newHDP = (_ratio * newWDP) / baseRatio_;


                                        // level 3: change from dp to physics px
                                        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newHDP, getBaseContext().getResources().getDisplayMetrics());

                                        //now height in px
                                        iconArea.getLayoutParams().height = (int) pixels;
                                    }

                                    stream.close();
                                    // Reached even when decoding gave a null bitmap, so the icon
                                    // area is shown with its layout background.
                                    iconArea.setVisibility(View.VISIBLE);

                                } catch (FileNotFoundException ex) {
                                    Log.d(TAG, "Exception Loading Image:" + ex.getMessage());
                                } catch (IOException ex) {
                                    Log.d(TAG, "Exception Loading Image:" + ex.getMessage());
                                } catch (Exception exx) {
                                    Log.d(TAG, "Exception Loading Image:" + exx.getMessage());
                                }
                            }
                        } else {
                            iconArea.setVisibility(View.VISIBLE);
                        }

                        showAdsType = tmp[6];
                        String repeatVideo = tmp[7];
                        badgeType = tmp[8];
                        bannerAtEnd = Boolean.parseBoolean(tmp[9]);
                        // Fields 10 and 11 must be numeric, since none of these parses is wrapped
                        // in a catch. For example, "2.5" gives a 2500 ms close delay.
                        timeDelayButtonClose = Float.parseFloat(tmp[10]);

                        int typePlay = Integer.parseInt(tmp[11]);
                        // AnimationInstallIcon hides the install button whatever value it is
                        // given.
                        AnimationInstallIcon(typePlay);

                        // a cached local copy replaces the video link; the last entry wins
                        for (String name : InHouseAdsPlugin.getInstance().mapCacheImage.keySet()) {
                            // With an empty map the link from field 1 is kept. Which entry comes
                            // last depends on the map's iteration order.
                            videoLink = InHouseAdsPlugin.getInstance().mapCacheImage.get(name);
                        }

                        // Expects "left,top,right,bottom" as four integers. Any other count leaves
                        // the video margins at 0 and the scaling base at 640x1136.
                        if (videoMargin.length() > 0) {
                            String[] margin = videoMargin.split(",");

                            if (margin.length == 4) {

                                vLeft = Integer.parseInt(margin[0]);
                                vTop = Integer.parseInt(margin[1]);
                                vRight = Integer.parseInt(margin[2]);
                                vBottom = Integer.parseInt(margin[3]);

                                DisplayMetrics displaymetrics = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                                int heightDevice = displaymetrics.heightPixels;
                                int widthDevice = displaymetrics.widthPixels;
                                this.bHeight = heightDevice;
                                this.bWidth = widthDevice;

                                // With l and r at 0 and h equal to the device height, w and h come
                                // out as the device size and the centering offsets stay 0. A
                                // 1080x1920 screen sets screenW 1080 and screenH 1920, and
                                // inhouseMargin gets zero margins.
                                int l = 0;
                                int r = 0;
                                int w = widthDevice + (l + r);

                                int h = heightDevice;

                                int bo = 0;
                                int to = 0;


                                if (h < heightDevice) {
                                    int ho = (heightDevice - h) / 2;
                                    bo = ho;
                                    to = ho;
                                }

                                screenW = w;
                                screenH = h;

                                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) inhouseMargin.getLayoutParams();
                                margins.setMargins(l, to, r, bo);
                                inhouseMargin.setLayoutParams(margins);

                            }
                        }


                        // Links of 5 characters or fewer fall through to the image path. A repeat
                        // field containing "loop" anywhere makes the video loop.
                        if (videoLink != null && videoLink.length() > 5) {

                            boolean isloop = false;

                            if (repeatVideo.contains("loop")) {
                                isloop = true;
                            }

                            SetupVideo(videoLink, isloop);

                        } else {
                            // Same split as for the icon: "http" links download into
                            // backgroundArea through setImage, and other links are local files,
                            // sent to Glide when they count as GIFs and decoded directly
                            // otherwise.
                            if (imageLink.length() > 5) {
                                if (imageLink.contains("http")) {
                                    new DownloadImage().execute(imageLink, "background");
                                } else {
                                    try {
                                        final InputStream stream = new FileInputStream(new File(imageLink));

                                        if(accept(imageLink)){
                                            //yes it finish with gif
                                            backgroundArea.setVisibility(View.VISIBLE);
                                            // Glide animates the file and keeps its source bytes
                                            // in the disk cache.
                                            Glide.with(this)
                                                    .load(imageLink)
                                                    .asGif()
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                    .into(backgroundArea);

                                        }else{
                                            backgroundImageView.setVisibility(View.VISIBLE);
                                            Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                            Drawable drawable = new BitmapDrawable(getResources(), bitmap);

                                            if (bitmap != null) {
                                                backgroundImageView.setBackgroundColor(Color.rgb(0, 0, 0));
                                                backgroundImageView.setImageDrawable(drawable);
                                            }

                                            Log.d(TAG, "Show PNG/ JPEG image");
                                        }
                                        stream.close();
                                    } catch (FileNotFoundException ex) {
                                        Log.d(TAG, "Exception Loading Image:" + ex.getMessage());
                                    } catch (IOException ex) {
                                        Log.d(TAG, "Exception Loading Image:" + ex.getMessage());
                                    } catch (Exception exx) {
                                        Log.d(TAG, "Exception Loading Image:" + exx.getMessage());
                                    }
                                }
                            } else {
                                // Placeholder path. Field 15 supplies the app name when present,
                                // otherwise an empty string is typed out at 120 ms per character.
                                backgroundArea.setVisibility(View.VISIBLE);

                                String appName = tmp.length > 15 ? tmp[15] : "";

                                noAdsIcon.setVisibility(View.VISIBLE);

                                noAdsAppName.setVisibility(View.VISIBLE);
                                noAdsAppName.setCharacterDelay(120l);
                                noAdsAppName.animateText(appName);


                                Log.d(TAG, "Show default ads image");
                            }
                        }


                        if (timeDelayButtonClose <= 0) {
                            ShowCloseButton();
                        } else {
                            buttonCloseTop.setVisibility(View.INVISIBLE);
                            buttonCloseBottom.setVisibility(View.INVISIBLE);

                            // Built on the UI thread during onCreate, so the runnable runs on the
                            // main looper. For example, a 1.25 s delay becomes 1250 ms.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ShowCloseButton();
                                }
                            }, (int) (timeDelayButtonClose * 1000));
                        }

                        // The check for "new" comes first, so a badge such as "new best" gets
                        // type2. A badge with neither word gets type1, and an empty badge hides
                        // the tag.
                        if (badgeType != null && badgeType.length() >= 1) {
                            tagType.setVisibility(View.VISIBLE);
                            tagType.setText(badgeType);
                            if (badgeType.toLowerCase().contains("new")) {
                                tagType.setBackground(getResources().getDrawable(R.drawable.type2));
                            } else if (badgeType.toLowerCase().contains("best")) {
                                tagType.setBackground(getResources().getDrawable(R.drawable.type3));
                            } else {
                                tagType.setBackground(getResources().getDrawable(R.drawable.type1));
                            }
                        } else {
                            tagType.setVisibility(View.INVISIBLE);
                        }


                    }
                }
            }
        }

        // Runs even when the data extra was missing, as a 5-second fallback that can still make
        // the ad closable.
        this.HideButtonClose();

        // Reported once setup is done, before any video has loaded or been shown.
        ShowAdsSuccess();
    }



    /**
     * After a 5-second wait it makes the bottom close button visible, but only if a background
     * image view is on screen. wait(5000) has no notifier, so it works as a timed sleep on the
     * worker thread, and the view work is posted back to the UI thread.
     */
    public void HideButtonClose() {
        Thread thread1 = new Thread() {

            @Override

            public void run() {

                try {

                    synchronized (this) {

                        wait(5000); // milisecond
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // noted: check only if button close show

                                if (backgroundArea.isShown() || backgroundImageView.isShown()) {
                                    if (!buttonCloseBottom.isShown()) {
                                        buttonCloseBottom.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                        });

                    }

                } catch (InterruptedException e) {

                    e.printStackTrace();

                }

            }

        };

        thread1.start();
    }


    /**
     * Substring test, so "a.gif.png" also counts as a GIF.
     */
    public boolean accept(String pathname) {
        return pathname.contains(".gif");
    }

    /**
     * Only hides the install button; the type argument is not read.
     */
    public void AnimationInstallIcon(int type) {
        Button buttonInstall;
        buttonInstall = (Button) findViewById(R.id.buttonInstall);
        buttonInstall.setVisibility(View.INVISIBLE);
    }

    /**
     * Places the close button by closestatus. Reward video ads then hide both buttons, so they
     * become closable only through ShowAdsEnd, the end-of-video handler, HideButtonClose or
     * OnCloseUI.
     */
    public void ShowCloseButton() {

        if (closestatus.toLowerCase().contains("top")) {
            buttonCloseTop.setVisibility(View.VISIBLE);
            buttonCloseBottom.setVisibility(View.INVISIBLE);
        } else {
            buttonCloseTop.setVisibility(View.INVISIBLE);
            buttonCloseBottom.setVisibility(View.VISIBLE);
        }

        InHouseAdsPlugin.AdsType adsType = InHouseAdsPlugin.getInstance().adsTypeCurrent;
        if (adsType == InHouseAdsPlugin.AdsType.RewardVideoAds)
        {
            buttonCloseTop.setVisibility(View.INVISIBLE);
            buttonCloseBottom.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Written by the progress worker thread. The guard flag stays true after 100%, so a second
     * STATE_READY (after a seek, a loop or an error restart) doesn't start another counter until
     * ShowVideoAds resets it.
     */
    private int progressStatus = 0;
    /**
     * Created when the activity is constructed on the main thread, so the progress updates posted
     * to it run on the UI thread.
     */
    private Handler handler = new Handler();
    private boolean isActiveProcessBar = false;

    /**
     * Splits the duration in milliseconds into 100 sleeps. A 15000 ms video gives 150 ms per
     * percent, and any duration under 100 ms gives zero-length sleeps.
     */
    public void ProgressBar(long time_duration) {

        if (!isActiveProcessBar) {
            isActiveProcessBar = true;

            final long time_process = time_duration / 100;

            // Publishes the total duration to the shared data helper before scheduling, and each
            // loop pass below publishes the current percent to it.
            InHouseDataHelper.GetInHouseDataHelper().Ads_Process_Time = time_duration;
            TimerScheduler.GetTimerScheduler().Scheduler_10sView();

            if (progressBarVideo != null) {
                new Thread(new Runnable() {
                    public void run() {
                        while (progressStatus < 100) {

                            progressStatus += 1;

                            InHouseDataHelper.GetInHouseDataHelper().Ads_Process_Percent = progressStatus;

                            if (backgroundArea.isShown()) {
                                backgroundArea.setVisibility(View.INVISIBLE);
                            }

                            if (backgroundImageView.isShown()) {
                                backgroundImageView.setVisibility(View.INVISIBLE);
                            }

                            // Copied into a final local because progressStatus keeps changing
                            // while the posted runnable waits to run.
                            final int progress = progressStatus;
                            handler.post(new Runnable() {
                                public void run() {
                                    progressBarVideo.setProgress(progress);

                                    // The loop stops at 100, so this end step runs once per
                                    // counter: close button and end callback first, then the end
                                    // card.
                                    if (progress == 100) {
                                        ShowAdsEnd();

                                        EndCardVideoBanner();
                                    }
                                }
                            });

                            try {
                                Thread.sleep(time_process);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Does nothing when imageLink has 5 characters or fewer. Downloads go to endCardImageView
     * through setImage. Local GIFs hide the player view and animate in endCardVideo. Local stills
     * go into endCardImageView without hiding the player view.
     */
    public void EndCardVideoBanner() {

        if (imageLink.length() > 5) {

            if (imageLink.contains("http")) {
                new DownloadImage().execute(imageLink, "EndCard");

            } else {
                try {
                    final InputStream stream = new FileInputStream(new File(imageLink));

                    if (accept(imageLink)) {
                        //Is GIF

                        backgroundImageView.setVisibility(View.INVISIBLE);
                        backgroundArea.setVisibility(View.INVISIBLE);

                        simpleExoPlayerView.setVisibility(View.INVISIBLE);

                        endCardVideo.setVisibility(View.VISIBLE);

                        Glide.with(this)
                                .load(imageLink)
                                .asGif()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(endCardVideo);

                    } else {



                        endCardImageView.setVisibility(View.VISIBLE);
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        Drawable drawable = new BitmapDrawable(getResources(), bitmap);

                        if (bitmap != null) {
                            endCardImageView.setBackgroundColor(Color.rgb(0, 0, 0));
                            endCardImageView.setImageDrawable(drawable);
                        }
                    }
                    stream.close();
                } catch (FileNotFoundException ex) {
                    Log.d(TAG, "Exception Loading Image:" + ex.getMessage());
                } catch (IOException ex) {
                    Log.d(TAG, "Exception Loading Image:" + ex.getMessage());
                } catch (Exception exx) {
                    Log.d(TAG, "Exception Loading Image:" + exx.getMessage());
                }
            }
        }
    }

    /**
     * Order matters: the player is created before the view is bound to it, the layout is sized,
     * the source is prepared, the listener is attached, and playback starts last.
     */
    public void SetupVideo(final String videoURL, final boolean isLoop) {


        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);


        simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        simpleExoPlayerView.setUseController(false);
        simpleExoPlayerView.setPlayer(player);
        simpleExoPlayerView.setResizeMode(3);


        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) simpleExoPlayerView.getLayoutParams();

        // Truncating scale. For example, with screenW 1080, vLeft 30 becomes 30 * 1.8 = 54 px;
        // with screenH 1920, vTop 52 becomes 52 * 1920 / 1040 = 96 px.
        int lefti = (int) (vLeft * (screenW / 600.0f));
        int righti = (int) (vRight * (screenW / 600.0f));
        int topi = (int) (vTop * (screenH / 1040.0f));
        int bottomi = (int) (vBottom * (screenH / 1040.0f));

        // Landscape always fills the screen. In portrait the video's own size decides: wider than
        // tall gets a 640 px height, otherwise it fills the screen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            margins.width = ViewGroup.LayoutParams.MATCH_PARENT;
            margins.height = ViewGroup.LayoutParams.MATCH_PARENT;

        } else {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
                metaRetriever.setDataSource(videoURL);
                // extractMetadata can return null, and Integer.valueOf(null) throws
                // NumberFormatException, so missing metadata lands in the catch and gets the 640
                // px fallback.
                int videoWidth = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int videoHeight = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                metaRetriever.release();
                if (videoWidth > videoHeight) {
                    margins.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // Raw pixels, not dp, so the band's share of the screen changes with device
                    // density.
                    margins.height = 640;
                } else {
                    margins.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    margins.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            } catch (Exception e) {
                margins.width = ViewGroup.LayoutParams.MATCH_PARENT;
                margins.height = 640;
                e.printStackTrace();
            } finally {
                try {
                    // The finally block also releases the retriever on the failure path. Its own
                    // try absorbs any error from releasing a retriever that was already released
                    // above.
                    metaRetriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        margins.setMargins(lefti, topi, righti, bottomi);
        simpleExoPlayerView.setLayoutParams(margins);


        //Set media source
        Uri mp4VideoUri = Uri.parse(videoURL);
        DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
        // DefaultDataSourceFactory serves both local file paths and http(s) links, so one source
        // setup covers cached and remote videos.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "exoplayer2example"), bandwidthMeterA);

        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        MediaSource videoSource = new ExtractorMediaSource(mp4VideoUri, dataSourceFactory, extractorsFactory, null, null);

        int loopTime = 1;
        // Looping uses Integer.MAX_VALUE repeats, which makes the video effectively endless. A
        // single pass is the only case that reaches STATE_ENDED.
        if (isLoop) loopTime = Integer.MAX_VALUE;

        final LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource, loopTime);

        player.prepare(loopingSource);

        // Hides the image views so the still or GIF path can't show under the video.
        backgroundArea.setVisibility(View.INVISIBLE);
        backgroundImageView.setVisibility(View.INVISIBLE);

        player.addListener(new Player.EventListener() {

            @Override
            public void onTimelineChanged(Timeline timeline, Object o, int i) {
                Log.v(TAG, "Listener-onTimelineChanged...");
            }

            @Override
            public void onPositionDiscontinuity(int i) {
                Log.v(TAG, "Listener-onPositionDiscontinuity...");
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean b) {
                Log.v(TAG, "Listener-onShuffleModeEnabledChanged...");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
                Log.v(TAG, "Listener-onTracksChanged...");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.v(TAG, "Listener-onLoadingChanged...isLoading:" + isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.v(TAG, "Listener-onPlayerStateChanged..." + playbackState);

                // READY can come more than once (after the resume seek or an error restart), so
                // ProgressBar's guard keeps the counter from starting twice.
                if (playbackState == Player.STATE_READY) {
                    // video situation
                    simpleExoPlayerView.setVisibility(View.VISIBLE);

                    buttonInfoAdNetworkBottom.setVisibility(View.INVISIBLE);
                    buttonInfoAdNetworkTop.setVisibility(View.VISIBLE);

                    ProgressBar(player.getDuration());

                    Log.e(" Time_duration", Long.toString(player.getDuration()));
                }

                if (playbackState == Player.STATE_ENDED) {

                    // For a single-pass video with bannerAtEnd, this hides the video, icon, badge
                    // and close buttons, then shows the top close button after 3 s whatever
                    // closestatus says. The progress counter's ShowAdsEnd also sets close-button
                    // visibility, and whichever runs last decides.
                    if (!isLoop) {
                        if (bannerAtEnd) {
                            simpleExoPlayerView.setVisibility(View.INVISIBLE);
                            iconArea.setVisibility(View.INVISIBLE);
                            tagType.setVisibility(View.INVISIBLE);

                            buttonCloseTop.setVisibility(View.INVISIBLE);
                            buttonCloseBottom.setVisibility(View.INVISIBLE);

                            buttonInfoAdNetworkBottom.setVisibility(View.VISIBLE);
                            buttonInfoAdNetworkTop.setVisibility(View.INVISIBLE);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    buttonCloseTop.setVisibility(View.VISIBLE);
                                    buttonCloseBottom.setVisibility(View.INVISIBLE);
                                }
                            }, 3000);
                        }
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int i) {
                Log.v(TAG, "Listener-onRepeatModeChanged...");
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                Log.v(TAG, "Listener-onPlayerError...");
                // Each error stops the player and prepares the same source again from the start,
                // then resumes playback.
                player.stop();
                player.prepare(loopingSource);
                player.setPlayWhenReady(true);
            }

            @Override
            public void onSeekProcessed() {
                Log.v(TAG, "Listener-onSeekProcessed()...");
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.v(TAG, "Listener-onPlaybackParametersChanged...");
            }
        });

        player.setPlayWhenReady(true);
    }


    @Override
    public void onVideoEnabled(DecoderCounters counters) {

    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoInputFormatChanged(Format format) {

    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Only logs the new size; the layout was already sized in SetupVideo.
        Log.v(TAG, "onVideoSizeChanged [ width: " + width + " height: " + height + "]");
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {

    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {

    }

    /**
     * Falls back to the plugin singleton, which must implement AmaActionCallback. Once filled, the
     * static field keeps that callback for later instances.
     */
    public static AmaActionCallback getAmaActionCallback() {
        if (amaActionCallback == null) {
            amaActionCallback = InHouseAdsPlugin.getInstance();
        }

        return amaActionCallback;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop()...");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart()...");
    }

    /**
     * Playback position saved by onPause and restored by onResume.
     */
    long currentPos = 0;
    boolean isActiveVideo = false;

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()...");

        if (player != null) {
            player.setPlayWhenReady(true);
            // On the first resume currentPos is still 0, so the seek goes to the start of the
            // freshly prepared video.
            player.seekTo(currentPos);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (player != null) {
            isActiveVideo = true;
            // Read before pausing, so resuming continues from the same point.
            currentPos = player.getCurrentPosition();
            player.setPlayWhenReady(false);
        }
        Log.v(TAG, "onPause()...");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()...");

        if (player != null) {
            // Released after super.onDestroy; the plugin is reset afterwards whether or not a
            // player existed.
            player.release();
        }

        InHouseAdsPlugin.getInstance().Reset();
    }

    @Override
    public void onBackPressed() {
        boolean isAllowClose = false;

        // Checks getVisibility rather than isShown, so a button set VISIBLE counts even if an
        // ancestor hides it. While neither button is visible, Back does nothing.
        if (buttonCloseTop.getVisibility() == View.VISIBLE || buttonCloseBottom.getVisibility() == View.VISIBLE) {
            isAllowClose = true;
        }

        // Interstitial and reward ads report their close callback before the activity finishes;
        // other ad types report none. The views are hidden and the player stopped after
        // super.onBackPressed.
        if (isAllowClose) {
            InHouseAdsPlugin.AdsType adsType = InHouseAdsPlugin.getInstance().adsTypeCurrent;

            if (adsType == InHouseAdsPlugin.AdsType.IntertitialAds) {
                getAmaActionCallback().OnInterstitialClosed();
            } else if (adsType == InHouseAdsPlugin.AdsType.RewardVideoAds) {
                getAmaActionCallback().OnRewardVideoClosed();
            }
            super.onBackPressed();

            endCardVideo.setVisibility(View.INVISIBLE);
            backgroundArea.setVisibility(View.INVISIBLE);

            if (player != null) {
                player.stop();
            }
        }
    }


    /**
     * Forces the bottom button visible first so onBackPressed's check passes, which lets close
     * buttons and store clicks close the ad even before the close delay ends. Any exception is
     * swallowed.
     */
    public void OnCloseUI() {
        try {

            if (buttonCloseBottom != null) {
                buttonCloseBottom.setVisibility(View.VISIBLE);
            }

            Log.d(TAG, "OnClose: ");

            onBackPressed();

            if (player != null) {
                player.stop();

            }
        } catch (Exception e) {
        }
    }

    /**
     * Only interstitial and reward types report anything. Exceptions are swallowed so a failing
     * callback can't stop setup.
     */
    public void RequestAdsSuccess() {
        try {
            InHouseAdsPlugin.AdsType adsType = InHouseAdsPlugin.getInstance().adsTypeCurrent;
            if (adsType == InHouseAdsPlugin.AdsType.IntertitialAds)
            {
                getAmaActionCallback().OnInterstitialRequestSuccess();
            } else if (adsType == InHouseAdsPlugin.AdsType.RewardVideoAds)
            {
                getAmaActionCallback().OnRewardedVideoAdsRequestSuccess();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same type mapping as RequestAdsSuccess, reporting that the ad is on screen.
     */
    public void ShowAdsSuccess() {
        try {
            InHouseAdsPlugin.AdsType adsType = InHouseAdsPlugin.getInstance().adsTypeCurrent;
            if (adsType == InHouseAdsPlugin.AdsType.IntertitialAds)
            {
                getAmaActionCallback().OnInterstitialShowSuccess();
            } else if (adsType == InHouseAdsPlugin.AdsType.RewardVideoAds)
            {
                getAmaActionCallback().OnRewardVideoShowSuccess();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unlike ShowCloseButton, this shows the close button for reward ads too, so reward videos
     * become closable once the progress reaches 100%. Called on the UI thread from the progress
     * handler.
     */
    public void ShowAdsEnd() {
        try {
            if (closestatus.toLowerCase().contains("top")) {
                buttonCloseTop.setVisibility(View.VISIBLE);
                buttonCloseBottom.setVisibility(View.INVISIBLE);
            } else {
                buttonCloseTop.setVisibility(View.INVISIBLE);
                buttonCloseBottom.setVisibility(View.VISIBLE);
            }

            InHouseAdsPlugin.AdsType adsType = InHouseAdsPlugin.getInstance().adsTypeCurrent;
            if (adsType == InHouseAdsPlugin.AdsType.IntertitialAds)
            {
                getAmaActionCallback().OnInterstitialEnd();
            } else if (adsType == InHouseAdsPlugin.AdsType.RewardVideoAds)
            {
                getAmaActionCallback().OnRewardedVideoAdEnded();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The activity itself opens nothing: it reports the click for the current type (plain banners
     * report nothing), then closes through OnCloseUI.
     */
    public void OnClickStore() {
        InHouseAdsPlugin.AdsType adsType = InHouseAdsPlugin.getInstance().adsTypeCurrent;
        if (adsType == InHouseAdsPlugin.AdsType.IntertitialAds)
        {
            getAmaActionCallback().OnInterstitialClicked();

        } else if (adsType == InHouseAdsPlugin.AdsType.RewardVideoAds)
        {
            getAmaActionCallback().OnRewardedVideoAdClicked();
        } else if (adsType == InHouseAdsPlugin.AdsType.BannerAds)
        {

        } else if (adsType == InHouseAdsPlugin.AdsType.BannerFullAds)
        {
            getAmaActionCallback().OnClickBannerFullAds();
        }

        OnCloseUI();
    }

    public void updateContentSize() {
    }



    /**
     * Routes a downloaded drawable by its type tag. A failed download passes null, which still
     * makes the target view visible with no image. Unknown tags change nothing.
     */
    private void setImage(Drawable image, String imageType) {
        if (backgroundArea != null) {

            if ("background".equals(imageType)) {
                backgroundArea.setVisibility(View.VISIBLE);
                backgroundArea.setBackground(image);
            }

            if ("EndCard".equals(imageType)) {
                endCardImageView.setVisibility(View.VISIBLE);
                endCardImageView.setImageDrawable(image);
            }

            if ("icon".equals(imageType)) {
                iconArea.setVisibility(View.VISIBLE);
                iconArea.setBackground(image);
            }
        }
    }

    /**
     * Takes two params, the URL and the type tag ("background", "EndCard" or "icon"). It downloads
     * on a background thread and hands the result to setImage on the UI thread.
     */
    public class DownloadImage extends AsyncTask<String, Integer, Drawable> {

        /**
         * Set during doInBackground and read in onPostExecute, so each instance serves a single
         * execute call.
         */
        private String type = "";

        @Override
        protected Drawable doInBackground(String... strings) {
            return downloadImage(strings[0], strings[1]);
        }


        @Override
        protected void onPostExecute(Drawable image) {
            setImage(image, type);
        }


        /**
         * Any failure (bad URL, network error, decode error) is logged and returns null. A null
         * bitmap from decodeStream is still wrapped in a BitmapDrawable.
         */
        private Drawable downloadImage(String url, String imageType) {
            Drawable drawable = null;
            type = imageType;

            try {
                URL website = new URL(url);
                InputStream inputStream = website.openStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream);

                // Closes the raw stream first and then the buffer wrapping it; both are skipped if
                // an exception comes earlier.
                if (inputStream != null) inputStream.close();
                if (bufferedInputStream != null) bufferedInputStream.close();

                drawable = new BitmapDrawable(bitmap);
            } catch (Exception e) {
                Log.e("Error reading file", e.toString());
            }

            return drawable;
        }
    }

}
