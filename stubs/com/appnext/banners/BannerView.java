// Stand-in for the Appnext ad SDK, which is not rebuilt: it never delivers an ad.
package com.appnext.banners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stays empty: loadAd shows nothing. */
public class BannerView extends FrameLayout {

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBannerSize(BannerSize size) {
    }

    public void setPlacementId(String placementId) {
    }

    public void loadAd(BannerAdRequest request) {
    }
}
