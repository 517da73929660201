// Stand-in for the Appnext ad SDK, which is not rebuilt: it never delivers an ad.
package com.appnext.nativeads;

import android.content.Context;
import android.view.View;

import com.appnext.core.AppnextError;

import java.util.ArrayList;

public class NativeAd {

    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setPrivacyPolicyColor(int color) {
    }

    public void setPrivacyPolicyPosition(int position) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /** Every load fails at once: the listener's onError runs before this returns. */
    public void loadAd(NativeAdRequest request) {
        if (listener != null) {
            listener.onError(this, new AppnextError());
        }
    }

    public String getAdTitle() {
        return "";
    }

    public String getCTAText() {
        return "";
    }

    public String getStoreRating() {
        return "";
    }

    public String getStoreDownloads() {
        return "";
    }

    public String getIconURL() {
        return null;
    }

    public String getWideImageURL() {
        return null;
    }

    public void registerClickableViews(ArrayList<View> views) {
    }

    public void setNativeAdView(NativeAdView view) {
    }

    public void destroy() {
    }
}
