/*
 * Base activity for the app's screens: it rotates full-screen ads between StartApp and Appnext,
 * applies the theme, finishes itself on a kill or close-system-dialogs broadcast, and loads the
 * wallpaper into image views. Ad state lives in static fields shared by every subclass: _adIndex
 * chooses the network slot, lastAdTime limits shouldshowAd to one ad per minute, and skipIndex
 * counts maybeshowAd calls. loadNextAd preloads the ad for the current slot, and startShowAd shows
 * one, then advances the index and preloads the next. onCreate runs loadNextAd before any show
 * attempt, so each activity starts with an ad loading.
 */
package in.applock.fingerprint.applocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.appnext.ads.fullscreen.FullScreenVideo;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.squareup.picasso.Picasso;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import in.applock.fingerprint.applocker.utils.AppSettings;
import in.applock.fingerprint.applocker.utils.ThemeTools;
import in.applock.fingerprint.applocker.watcher.BaseWatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ParentActivity extends AppCompatActivity {
    public static String PLACEMENT_ID = "YOUR_APPNEXT_PLACEMENT_ID";
    public static String STARTAPPID = "YOUR_STARTAPP_APP_ID";
    /**
     * Minus one means the StartApp SDK is not yet initialised; onCreate sets it to 0 once per
     * process, and each shown ad increments it.
     */
    private static int _adIndex = -1;

    private static int max_adIndex = 1;

    /**
     * Epoch milliseconds of the last shown ad; 0 lets the first shouldshowAd through.
     */
    private static long lastAdTime = 0;
    private static int skipIndex = 0;

    /**
     * Finishes this activity on either action registered in onCreate.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ParentActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    static {
        // From API 18 the rotation has four slots: 0 is StartApp, 1 interstitial, 2 full-screen
        // video, and 3 preloads nothing, so slot 3 can only show an interstitial this activity
        // already loaded. Below API 18 max_adIndex stays 1, every index maps to slot 0, and only
        // StartApp ever loads.
        if (Build.VERSION.SDK_INT > 17) {
            max_adIndex = 4;
        }
    }

    private FullScreenVideo mFullScreenVideo;
    private Interstitial mInterstitial;
    private StartAppAd mStartAppAd;
    /**
     * Posted 5 seconds after onPostCreate and removed in onStop, so it runs only if the screen
     * stays visible that long.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            shouldshowAd();
        }
    };
    private Handler mHandlerAd = new Handler();
    protected int myTheme = 0;

    private ExecutorService mExecutor;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private void loadNextAd() {
        // The slot is _adIndex modulo max_adIndex; for example, 5 % 4 = 1 loads an interstitial.
        // StartApp loads on slot 0 or whenever the API is below 17, and on API 16 and up it loads
        // a video one time in three.
        if (_adIndex % max_adIndex == 0 || Build.VERSION.SDK_INT < 17) {
            mStartAppAd = new StartAppAd(this);
            if (Build.VERSION.SDK_INT >= 16 && new Random().nextInt(3) == 1) {
                mStartAppAd.loadAd(StartAppAd.AdMode.VIDEO);
            } else {
                mStartAppAd.loadAd();
            }
        }
        if (Build.VERSION.SDK_INT >= 17) {
            if (_adIndex % max_adIndex == 1) {
                mInterstitial = new Interstitial(this, PLACEMENT_ID);
                mInterstitial.loadAd();
            } else if (_adIndex % max_adIndex == 2) {
                mFullScreenVideo = new FullScreenVideo(this, PLACEMENT_ID);
                mFullScreenVideo.loadAd();
            }
        }
    }

    public final void maybeshowAd() {
        // Tries an ad on every eighth call: skipIndex counts 1 to 8, then resets and calls
        // startShowAd directly, without the one-minute check of shouldshowAd.
        skipIndex++;
        if (skipIndex > 7) {
            skipIndex = 0;
            startShowAd();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shouldshowAd();
    }

    public final void shouldshowAd() {
        // Shows only when more than 60000 ms have passed since the last shown ad.
        if (System.currentTimeMillis() - lastAdTime > 60000) {
            startShowAd();
        }
    }

    public final void startShowAd() {
        // Order of attempts: StartApp on slot 0, full-screen video on slot 2, then on API 17+ any
        // loaded interstitial as a fallback. Only a shown ad advances the index, so if none is
        // ready the same slot is tried next time. Example: at index 2 with the video not loaded
        // but an interstitial loaded, the interstitial shows, the index becomes 3, and slot 3
        // preloads nothing.
        boolean addShowed = false;
        if (_adIndex % max_adIndex == 0) {
            addShowed = this.startapp();
        }
        if (Build.VERSION.SDK_INT >= 17) {
            if (_adIndex % max_adIndex == 2 && !addShowed) {
                addShowed = fullscreenvideo();
            }
            if (!addShowed) {
                addShowed = this.interstitial();
            }
        }
        if (addShowed) {
            _adIndex++;
            lastAdTime = System.currentTimeMillis();
            loadNextAd();
        }
    }

    private boolean fullscreenvideo() {
        boolean b = false;
        if (mFullScreenVideo != null) {
            if (mFullScreenVideo.isAdLoaded()) {
                b = true;
                mFullScreenVideo.showAd();
            }
        }
        return b;
    }

    private boolean interstitial() {
        boolean b = false;
        if (mInterstitial != null) {
            if (mInterstitial.isAdLoaded()) {
                b = true;
                mInterstitial.showAd();
            }
        }
        return b;
    }

    /**
     * Success is StartApp's own showAd result, not just readiness.
     */
    private boolean startapp() {
        boolean b = false;
        if (mStartAppAd != null) {
            if (mStartAppAd.isReady()) {
                b = mStartAppAd.showAd();
            }
        }
        return b;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static check, so the SDK is initialised once per process rather than per activity.
        if (_adIndex == -1) {
            StartAppSDK.init(this, STARTAPPID, false);
            _adIndex = 0;
        }
        StartAppAd.disableSplash();
        loadNextAd();

        myTheme = ThemeTools.onActivityCreateSetTheme(this);
        AppSettings.init(getApplicationContext());
        IntentFilter infilter = new IntentFilter();
        infilter.addAction("applock.kill_main_process");
        infilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        BaseWatcher.registerNotExported(this, receiver, infilter);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mHandlerAd.postDelayed(mRunnable, 5000);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandlerAd.removeCallbacks(mRunnable);
    }

    protected void allow() {
        // Same package-limited unlock broadcast that LauncherActivity sends after a successful
        // verification.
        Intent unlockIntent = new Intent().setAction("applock.watcher.APP_UNLOCKED").
                putExtra("extra", this.getPackageName()).setPackage(this.getPackageName());
        sendBroadcast(unlockIntent);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Any layout set through here gets toolbar and banner setup when it contains R.id.toolbar
        // or R.id.ad_banner; layouts without them are left unchanged.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        BannerView banner = (BannerView) findViewById(R.id.ad_banner);
        if (banner != null) {
            banner.setBannerSize(BannerSize.BANNER);
            banner.setPlacementId(PLACEMENT_ID);
            banner.loadAd(new BannerAdRequest());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads and decodes the file off the main thread and posts the bitmap back to it. An
     * undecodable file leaves the view unchanged. Each call creates a new executor, shut down
     * after its one task.
     */
    public void startLoadImage(final File file, final ImageView imageView) {
        mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream inputStream = new FileInputStream(file);
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    if (bitmap != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Its thread ends once the decode is done.
        mExecutor.shutdown();
    }

    protected void loadWallpaper(final ImageView imageView) {
        if (imageView == null) {
            return;
        }
        final File wallpaper = AppSettings.getInstance().getWallaper();
        // With no wallpaper set, it shows the bundled background, and sets it directly if Picasso
        // fails.
        if (wallpaper == null) {
            Picasso.with(this)
                    .load(R.drawable.num_background)
                    .noFade()
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            imageView.setImageResource(R.drawable.num_background);
                        }
                    });
            return;
        }
        Picasso.with(this)
                .load(wallpaper)
                .noFade()
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        // Picasso could not load the stored file, so decode it directly with
                        // startLoadImage.
                        startLoadImage(wallpaper, imageView);
                    }
                });
    }
}
