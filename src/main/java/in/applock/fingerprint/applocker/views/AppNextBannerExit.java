/*
 * Shows one native ad as a row holding a 48dp icon and a title of up to two lines, all inside a
 * NativeAdView. The caller first calls loadNextAd and waits for ExitAdListener.onAdLoaded. It then
 * passes that ad and its own button to onadLoaded, which fills the row and makes both views
 * clickable. destroy releases the most recently requested ad.
 */
package in.applock.fingerprint.applocker.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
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

import java.util.ArrayList;

/**
 * Native ad banner of the exit dialog: an icon and a title inside the ad view. The dialog decides
 * its visibility and hands over its own button as the ad's call-to-action.
 */
public class AppNextBannerExit extends FrameLayout {

    /**
     * Callbacks that the SDK listener forwards: the loaded ad, a failed load, and a click on the
     * ad.
     */
    public interface ExitAdListener {
        void onAdLoaded(NativeAd ad);

        void onAdError();

        void onAdClick();
    }

    /**
     * Replaced by each loadNextAd call, so destroy reaches only the latest one.
     */
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private LinearLayout mRow;
    private ImageView mIcon;
    private TextView mTitle;

    public AppNextBannerExit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppNextBannerExit(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The row must sit inside this NativeAdView, because that view is the one handed to the ad
        // in onadLoaded.
        nativeAdView = new NativeAdView(getContext());
        addView(nativeAdView);

        // Sizes are given in dp and converted to pixels for the current screen.
        final int iconSize = AppNextBannerFill.convertDpToPixel(48, getContext());
        final int margin = AppNextBannerFill.convertDpToPixel(6, getContext());

        mRow = new LinearLayout(getContext());
        mRow.setPadding(margin, margin, margin, margin);
        nativeAdView.addView(mRow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mIcon = new ImageView(getContext());
        LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParam.gravity = Gravity.CENTER_VERTICAL;
        mRow.addView(mIcon, iconParam);

        mTitle = new TextView(getContext());
        // Zero width with weight 1 lets the title take the space left beside the icon.
        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        titleParam.gravity = Gravity.CENTER_VERTICAL;
        titleParam.leftMargin = margin;
        mTitle.setTextColor(0xff000000);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        mTitle.setMaxLines(2);
        mRow.addView(mTitle, titleParam);
    }

    /**
     * Starts a load; the result reaches the listener: onAdLoaded, or onAdError when no ad comes.
     */
    public void loadNextAd(String placementId, final ExitAdListener listener) {
        // A new ad object is made on each call; an earlier one is not destroyed here.
        nativeAd = new NativeAd(getContext(), placementId);
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAd ad) {
                // Each callback runs the SDK's default handling before forwarding to the listener.
                super.onAdLoaded(ad);
                listener.onAdLoaded(ad);
            }

            @Override
            public void onAdClicked(NativeAd ad) {
                super.onAdClicked(ad);
                listener.onAdClick();
            }

            @Override
            public void onError(NativeAd ad, AppnextError error) {
                super.onError(ad, error);
                listener.onAdError();
            }
        });
        // Asks for static caching only, with short, low-quality video.
        nativeAd.loadAd(new NativeAdRequest()
                .setCachingPolicy(NativeAdRequest.CachingPolicy.STATIC_ONLY)
                .setCreativeType(NativeAdRequest.CreativeType.ALL)
                .setVideoLength(NativeAdRequest.VideoLength.SHORT)
                .setVideoQuality(NativeAdRequest.VideoQuality.LOW));
    }

    /**
     * Fills the banner from the loaded ad and registers the given button and the banner row as
     * the ad's clickable views.
     */
    public void onadLoaded(NativeAd ad, Button button) {
        mTitle.setText(ad.getAdTitle());

        ArrayList<View> views = new ArrayList<View>();
        views.add(button);
        views.add(mRow);
        // The caller's button and the whole row both act as the ad's call-to-action.
        ad.registerClickableViews(views);
        ad.setNativeAdView(nativeAdView);

        // Picasso fetches the icon asynchronously, so the icon may appear after the title.
        Picasso.with(getContext()).load(ad.getIconURL()).into(mIcon);
    }

    public void destroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }
}
