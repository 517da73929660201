/*
 * Builds an ad card in code and fills it from an Appnext native ad. Construction picks a portrait
 * or landscape layout once, from the orientation at that moment. Both layouts create the same
 * icon, title, rating, downloads, button and click overlay inside a NativeAdView, and only
 * landscape adds a wide image. loadNextAd hides the card, destroys the previous ad and starts a
 * new load. When the listener reports a loaded ad, onAdLoadedDone fills the text, registers the
 * click views, attaches the NativeAdView and fetches the images with Picasso, and destroy releases
 * the held ad.
 */
package in.applock.fingerprint.applocker.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.core.AppnextError;
import com.appnext.nativeads.NativeAd;
import com.appnext.nativeads.NativeAdListener;
import com.appnext.nativeads.NativeAdRequest;
import com.appnext.nativeads.NativeAdView;
import com.squareup.picasso.Picasso;

import in.applock.fingerprint.applocker.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class AppNextBannerFill extends FrameLayout {

    /**
     * Ad currently held; it is replaced on each loadNextAd call and released by destroy.
     */
    private NativeAd nativeAd;
    /**
     * Wrapper created by the layout builders; it is handed to the ad only after its child views
     * have been filled.
     */
    private NativeAdView nativeAdView;
    /**
     * Empty view laid over the card and registered as one of the clickable views.
     */
    private View mClickView;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mRating;
    private TextView mDownloads;
    private TextView mButton;
    /**
     * Wide image view built only by the landscape layout; it stays null in portrait, so
     * onAdLoadedDone skips the wide image there.
     */
    private ImageView logo;

    // Set the view list for the Click action
    private ArrayList<View> viewArrayList;

    /**
     * Base64 image that getIcon decodes after each load, shown to the right of the rating text.
     */
    private final static String IMAGE = "iVBORw0KGgoAAAANSUhEUgAAABUAAAASCAYAAAC0EpUuAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsQAAA7EAZUrDhsAAAAZdEVYdFNvZnR3YXJlAEFkb2JlIEltYWdlUmVhZHlxyWU8AAADKGlUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2V0IGJlZ2luPSLvu78iIGlkPSJXNU0wTXBDZWhpSHpyZVN6TlRjemtjOWQiPz4gPHg6eG1wbWV0YSB4bWxuczp4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iQWRvYmUgWE1QIENvcmUgNS42LWMwNjcgNzkuMTU3NzQ3LCAyMDE1LzAzLzMwLTIzOjQwOjQyICAgICAgICAiPiA8cmRmOlJERiB4bWxuczpyZGY9Imh0dHA6Ly93d3cudzMub3JnLzE5OTkvMDIvMjItcmRmLXN5bnRheC1ucyMiPiA8cmRmOkRlc2NyaXB0aW9uIHJkZjphYm91dD0iIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtbG5zOnhtcD0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wLyIgeG1wTU06RG9jdW1lbnRJRD0ieG1wLmRpZDoyQjc1Q0JFNzA4QUQxMUU2QkNCOEM4NUE1RjY1OEZFQyIgeG1wTU06SW5zdGFuY2VJRD0ieG1wLmlpZDoyQjc1Q0JFNjA4QUQxMUU2QkNCOEM4NUE1RjY1OEZFQyIgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ0MgMjAxNSAoTWFjaW50b3NoKSI+IDx4bXBNTTpEZXJpdmVkRnJvbSBzdFJlZjppbnN0YW5jZUlEPSJ4bXAuaWlkOjgwQ0NBMDQ1MDNENDExRTZBREY3Rjg3MjUwQzEyMENEIiBzdFJlZjpkb2N1bWVudElEPSJ4bXAuZGlkOjgwQ0NBMDQ2MDNENDExRTZBREY3Rjg3MjUwQzEyMENEIi8+IDwvcmRmOkRlc2NyaXB0aW9uPiA8L3JkZjpSREY+IDwveDp4bXBtZXRhPiA8P3hwYWNrZXQgZW5kPSJyIj8+9ePESAAAAiVJREFUOE+NlLmKAkEQhssDb/AGQV1cEBMjH0CMDA0UIx/O0EQEExERwWhRZDNBRA08EhPv+5r1L2cE7/2h6e7qmq+ru6qHhH+o2+0KyWRSmM1mouW95PQP1Wo1bo1GQ7S817+gzWaTtFot/f7+0mazEa2v9RGaTqdpPp+TwWCgXq/H4E96C2232xylXC4nhUJBMpmMqtUqLRYL0eO5XkL7/T4DcFylUsk29OPxmMrlMg2HQx4vl0s6Ho+8Lkn28/MjbLdbXphMJjSdTglzwDA+J5MjRZSn04kb4GazmXudTsdjNKzBX1YoFIRiscgTtVp92ekMQJOOLQk+kATHXGoIAvceCoVIdjYIlUqFcrkc7XY73hlAOKJ/JWkd/bl+yeVyUSQSIa/Xe4HCqV6vUzab5SRoNBqO8pMQLSoDoHg8Tna7ne1XKITizufzNBqN+L7egZEDnMzpdDLQ4XCIK3dQCLWYyWSu4GdXgAgB9Xg8FI1GyWKxiCsXPYSiUqn49WCvu/0eZDKZ2P9eD1DUHpqUfYAR2eFwuG4kJQi1irK71wMUTqvVij8EDDW73+95vl6v+R4lMJL67HXdQPExygNRYQyIXq+nYDBIiUSCAoEAHxd2KVEI4F6X9ycKT24wGDDQarWSz+dj0NfXFyft+/ubWq0W/1Q6nQ6/QPj7/f6bu73JPhxSqRTZbDYKh8PkdrvFlVshStR1qVQio9FIsViMn+lFRH/RuK4y5Ng0xQAAAABJRU5ErkJggg==";

    /**
     * Every constructor builds the layout at once through init, so the layout matches the
     * orientation at creation time.
     */
    public AppNextBannerFill(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public AppNextBannerFill(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AppNextBannerFill(Context context) {
        super(context);

        init();
    }

    /**
     * Hides the banner and starts a new load. Each call destroys the ad held in nativeAd and
     * replaces it; a loaded ad registers its own clicks.
     */
    public void loadNextAd(String PlacementId) {

        // Without a context no ad can be created, so the call does nothing.
        if (getContext() == null) {
            return;
        }

        // The card stays gone until onAdLoaded shows it; a failed load leaves it gone, since
        // onError only calls through.
        setVisibility(View.GONE);

        // Setup the AppnextAd object, releasing the one it replaces
        destroy();
        // The placement id is passed to the ad unchanged.
        nativeAd = new NativeAd(getContext(), PlacementId);

        // Privacy policy color and position
        nativeAd.setPrivacyPolicyColor(0);
        nativeAd.setPrivacyPolicyPosition(0);

        // Set ad listener to know when the ad was loaded
        nativeAd.setAdListener(new NativeAdListener() {
            // This function called when the ad was loaded
            @Override
            public void onAdLoaded(NativeAd ad) {
                super.onAdLoaded(ad);

                // Shows the card before filling it; onAdLoadedDone also sets VISIBLE, so calling
                // it directly has the same effect.
                setVisibility(VISIBLE);
                onAdLoadedDone(ad);
            }

            // This function called when the ad was clicked
            @Override
            public void onAdClicked(final NativeAd ad) {
                // The click, error and impression callbacks only call through to the base listener
                // and change nothing in this view.
                super.onAdClicked(ad);
            }

            // This function called when the ad is error
            @Override
            public void onError(NativeAd ad, AppnextError error) {
                super.onError(ad, error);
            }

            // This function called when the ad is impression
            @Override
            public void adImpression(NativeAd ad) {
                super.adImpression(ad);
            }
        });

        // Requests static-only caching, all creative types, and short, low-quality video; the
        // result arrives through the listener above.
        nativeAd.loadAd(new NativeAdRequest()
                .setCachingPolicy(NativeAdRequest.CachingPolicy.STATIC_ONLY)
                .setCreativeType(NativeAdRequest.CreativeType.ALL)
                .setVideoLength(NativeAdRequest.VideoLength.SHORT)
                .setVideoQuality(NativeAdRequest.VideoQuality.LOW));
    }

    /**
     * Connects and decodes synchronously on the calling thread. It returns null on any
     * IOException, and BitmapFactory also returns null when the bytes are not a decodable image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shortens the store download count, parsing it with the default locale's NumberFormat and
     * using integer division that truncates. For example "1,500,000" gives "1M downloads", "2500"
     * gives "2K downloads", and exactly 1000 is not above 1000, so it shows "1000 downloads". The
     * parser reads only a leading number, so in an English locale "1.5M" parses as 1.5 and becomes
     * "1 downloads". Text with no leading number is shown as is, followed by " downloads".
     */
    private void setDownloads(NativeAd ad) {
        try {
            int num = NumberFormat.getInstance().parse(ad.getStoreDownloads()).intValue();
            if (num > 1000000) {
                mDownloads.setText(num / 1000000 + "M downloads");
            } else if (num > 1000) {
                mDownloads.setText(num / 1000 + "K downloads");
            } else {
                mDownloads.setText(num + " downloads");
            }
        } catch (ParseException e) {
            mDownloads.setText(ad.getStoreDownloads() + " downloads");
        }
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    private void init() {
        // Orientation is read only here; a later rotation does not rebuild the layout.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            initLand();
        } else {
            initPort();
        }
    }


    /**
     * Portrait card: a row as wide as the screen holding the icon and a text column, with the
     * button floating over the row's bottom right corner.
     */
    @SuppressLint({"NewApi", "InlinedApi"})
    private void initPort() {
        nativeAdView = new NativeAdView(getContext());
        addView(nativeAdView);

        FrameLayout frameLayout = new FrameLayout(getContext());
        nativeAdView.addView(frameLayout);

        // 4 dp of inner padding on each side; at 320 dpi that is 8 px.
        int padding = convertDpToPixel(4f, getContext());
        frameLayout.setPadding(padding, padding, padding, padding);
        setBackgroundColor(0xfff6f6f6);

        final int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        int width = screenWidth;
        // width equals screenWidth, so rat is 1, and the icon and margin sizes below come to 80 dp
        // and 6 dp.
        float rat = screenWidth / width;
        // The banner height is the screen width divided by 3.2. For example, a 1080 px
        // screen gives 337 px.
        int height = (int) (screenWidth / 3.2f);

        int iconSize = convertDpToPixel(80f * (rat), getContext());
        int margin = convertDpToPixel(6f * rat, getContext());

        LinearLayout linParent = new LinearLayout(getContext());
        // The row and the click overlay get the same explicit size, so the overlay covers the
        // whole row.
        frameLayout.addView(linParent, new FrameLayout.LayoutParams(width, height));

        mClickView = new View(getContext());
        // Added after the row, so it lies above the row in the frame and gets the touches on that
        // area first.
        frameLayout.addView(mClickView, new FrameLayout.LayoutParams(width, height));

        mIcon = new ImageView(getContext());
        LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParam.gravity = Gravity.CENTER_VERTICAL;
        linParent.addView(mIcon, iconParam);

        LinearLayout lin = new LinearLayout(getContext());
        // Zero width with weight 1 gives the text column whatever the icon leaves of the row.
        LinearLayout.LayoutParams linParam = new LinearLayout.LayoutParams(0, height, 1);
        lin.setOrientation(LinearLayout.VERTICAL);
        linParam.gravity = Gravity.CENTER_VERTICAL;
        linParam.leftMargin = margin;
        linParam.rightMargin = margin;
        linParent.addView(lin, linParam);
        lin.setGravity(Gravity.CENTER_VERTICAL);

        mButton = new TextView(getContext());
        FrameLayout.LayoutParams btnParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The button goes into the frame, not the row, so it overlaps the row's bottom right
        // corner with a one-margin inset.
        btnParam.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        btnParam.bottomMargin = margin;
        btnParam.rightMargin = margin;
        mButton.setTextColor(Color.WHITE);
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        mButton.setBackgroundColor(0xff66a031);
        // setAllCaps exists only from API 14, which explains the version check and the lint
        // suppression on the method.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mButton.setAllCaps(true);
        }
        mButton.setPadding(margin, margin, margin, margin);
        frameLayout.addView(mButton, btnParam);

        mTitle = new TextView(getContext());
        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mTitle.setTextColor(0xff000000);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        mTitle.setMaxLines(1);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        lin.addView(mTitle, titleParam);

        LinearLayout bottomLin = new LinearLayout(getContext());
        bottomLin.setOrientation(LinearLayout.HORIZONTAL);
        lin.addView(bottomLin, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mRating = new TextView(getContext());
        LinearLayout.LayoutParams ratingParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ratingParam.gravity = Gravity.CENTER_VERTICAL;
        ratingParam.rightMargin = margin;
        mRating.setTextColor(0xff818285);
        mRating.setMaxLines(1);
        mRating.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        bottomLin.addView(mRating, ratingParam);

        mDownloads = new TextView(getContext());
        LinearLayout.LayoutParams downloadsParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        downloadsParam.gravity = Gravity.CENTER_VERTICAL;
        downloadsParam.leftMargin = margin;
        mDownloads.setTextColor(0xff818285);
        mDownloads.setMaxLines(1);
        mDownloads.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        bottomLin.addView(mDownloads, downloadsParam);

        // These are the views that a loaded ad registers as clickable.
        viewArrayList = new ArrayList<View>();
        viewArrayList.add(mClickView);
        viewArrayList.add(frameLayout);
        viewArrayList.add(mButton);

        // At runtime the card starts invisible; in the layout editor it shows sample text and the
        // launcher icon instead of loading an ad.
        if (isInEditMode() == false) {
            setVisibility(View.INVISIBLE);
        } else {
            mTitle.setText("Ad Title will appear here");
            mButton.setText("Install");
            mRating.setText("4.3");
            mIcon.setImageResource(R.drawable.ic_launcher);
            mDownloads.setText("5k Downloads");
        }
    }

    /**
     * Landscape card: a 140 dp column with the wide image on top and a 40 dp bottom row holding
     * the icon, the text column and the button, plus an Ad label at the top right.
     */
    @SuppressLint({"NewApi", "InlinedApi"})
    private void initLand() {
        nativeAdView = new NativeAdView(getContext());
        addView(nativeAdView);

        FrameLayout frameLayout = new FrameLayout(getContext());
        nativeAdView.addView(frameLayout);

        setBackgroundColor(0xfff6f6f6);

        // At 480 dpi these come to 420, 120, 90 and 9 px.
        final int height = convertDpToPixel(140, getContext());
        final int heightBanner = convertDpToPixel(40, getContext());
        final int iconSize = convertDpToPixel(30, getContext());
        final int margin = convertDpToPixel(3, getContext());

        LinearLayout linParentRoot = new LinearLayout(getContext());
        linParentRoot.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(linParentRoot, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));

        logo = new AdjustableImageView(getContext());
        // Zero height with weight 1 gives the wide image whatever the 40 dp row leaves of the 140
        // dp column, so 100 dp.
        linParentRoot.addView(logo, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setAdjustViewBounds(true);

        LinearLayout linParent = new LinearLayout(getContext());
        linParentRoot.addView(linParent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightBanner));
        linParent.setPadding(margin, margin, margin, margin);

        mIcon = new ImageView(getContext());
        LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParam.gravity = Gravity.CENTER;
        iconParam.leftMargin = margin;
        iconParam.rightMargin = margin;
        linParent.addView(mIcon, iconParam);

        // Add Ad label
        TextView tvProtemoted = new TextView(getContext());
        // Frame params with RIGHT gravity put the label in the frame's top right corner, over the
        // wide image.
        final FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.RIGHT;
        tvProtemoted.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tvProtemoted.setText("Ad");
        // Half the margin with integer division, so a 9 px margin gives 4 px of padding.
        tvProtemoted.setPadding(margin/2, margin/2, margin/2, margin/2);
        tvProtemoted.setBackgroundColor(0xffff9900);
        tvProtemoted.setTextColor(0xfff2f2f2);
        frameLayout.addView(tvProtemoted, p);

        mClickView = new View(getContext());
        // Added after the label, so this overlay lies above the whole 140 dp card, label included,
        // for touches.
        frameLayout.addView(mClickView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));

        LinearLayout lin = new LinearLayout(getContext());
        LinearLayout.LayoutParams linParam = new LinearLayout.LayoutParams(0, height, 1);
        lin.setOrientation(LinearLayout.VERTICAL);
        linParam.gravity = Gravity.CENTER_VERTICAL;
        linParam.leftMargin = margin;
        linParam.rightMargin = margin;
        linParent.addView(lin, linParam);
        lin.setGravity(Gravity.CENTER_VERTICAL);

        mButton = new TextView(getContext());
        LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnParam.gravity = Gravity.CENTER_VERTICAL;
        mButton.setTextColor(Color.WHITE);
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        mButton.setBackgroundColor(0xff66a031);
        mButton.setClickable(false);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mButton.setAllCaps(true);
        }
        mButton.setPadding(margin, margin, margin, margin);

        // Unlike the portrait layout, the button sits inside the bottom row, after the text
        // column.
        linParent.addView(mButton, btnParam);

        mTitle = new TextView(getContext());
        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mTitle.setTextColor(0xff000000);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        mTitle.setMaxLines(1);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        lin.addView(mTitle, titleParam);


        LinearLayout bottomLin = new LinearLayout(getContext());
        bottomLin.setOrientation(LinearLayout.HORIZONTAL);
        lin.addView(bottomLin, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mRating = new TextView(getContext());
        LinearLayout.LayoutParams ratingParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ratingParam.gravity = Gravity.CENTER_VERTICAL;
        ratingParam.rightMargin = margin;
        mRating.setTextColor(0xff818285);
        mRating.setMaxLines(1);
        mRating.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        bottomLin.addView(mRating, ratingParam);


        mDownloads = new TextView(getContext());
        LinearLayout.LayoutParams downloadsParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        downloadsParam.gravity = Gravity.CENTER_VERTICAL;
        downloadsParam.leftMargin = margin;
        mDownloads.setTextColor(0xff818285);
        mDownloads.setMaxLines(1);
        mDownloads.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        bottomLin.addView(mDownloads, downloadsParam);

        viewArrayList = new ArrayList<View>();
        viewArrayList.add(mClickView);
        viewArrayList.add(frameLayout);
        viewArrayList.add(mButton);

        // The card starts GONE here and INVISIBLE in portrait; either way loadNextAd sets GONE
        // until a load succeeds.
        if (isInEditMode() == false) {
            setVisibility(View.GONE);
        } else {
            mTitle.setText("Ad Title will appear here");
            mButton.setText("Install");
            mRating.setText("4.3");
            mIcon.setImageResource(R.drawable.ic_launcher);
            mDownloads.setText("5k Downloads");

            // Only the landscape layout has a wide image to fill with the sample.
            logo.setImageResource(R.drawable.ic_launcher);
        }
    }

    // Get bitmap from Base64
    static Bitmap getIcon(Context context, String res) {

        // Base64.decode throws IllegalArgumentException on input it cannot decode.
        byte[] b = Base64.decode(res, Base64.DEFAULT);
        Bitmap btm = BitmapFactory.decodeByteArray(b, 0, b.length);

        // Scales by density relative to 320 dpi. At 480 dpi the ratio is 1.5, so a bitmap w pixels
        // wide becomes 1.5w on each side; at 320 dpi the width is kept.
        int density = context.getResources().getDisplayMetrics().densityDpi;
        float ratio = density / 320f;

        int iconSize = (int) (btm.getWidth() * ratio);

        // Both sides use the scaled width, so the result is square; a size that truncates to zero
        // keeps the unscaled bitmap.
        if (iconSize > 0) {
            btm = Bitmap.createScaledBitmap(btm, iconSize, iconSize, true);
        }

        return btm;
    }

    /**
     * Converts dp to pixels as dp × densityDpi / 160, truncated toward zero. For example, 6 dp at
     * 420 dpi is 15.75, returned as 15.
     */
    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    // After Loaded the Ad Set the resources for each Ad View
    public void onAdLoadedDone(NativeAd mAppnextAd) {
        setVisibility(VISIBLE);
        mTitle.setText(mAppnextAd.getAdTitle());

        // When the ad has no call-to-action text, the button keeps whatever text it had before,
        // which is empty at runtime unless an earlier ad set some.
        String btnText = mAppnextAd.getCTAText();
        if (btnText != null && !btnText.isEmpty()) {
            mButton.setText(btnText);
        }
        mRating.setText(mAppnextAd.getStoreRating());
        setDownloads(mAppnextAd);

        // A new drawable is decoded and scaled from IMAGE on every load.
        Drawable d = new BitmapDrawable(getResources(), getIcon(getContext(), IMAGE));
        mRating.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);

        // Register the views that record the click
        mAppnextAd.registerClickableViews(viewArrayList);

        // Set the NativeAdView after all views have their content
        mAppnextAd.setNativeAdView(nativeAdView);

        // Load the wide image and the icon from their URLs
        if (logo != null) {
            // Picasso loads asynchronously, so the images can appear after the text has been
            // filled.
            Picasso.with(getContext()).load(mAppnextAd.getWideImageURL()).into(logo);
        }
        Picasso.with(getContext()).load(mAppnextAd.getIconURL()).into(mIcon);
    }

    /**
     * Releases the held ad and does nothing before the first loadNextAd; the field still refers to
     * the released ad afterward.
     */
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

}
