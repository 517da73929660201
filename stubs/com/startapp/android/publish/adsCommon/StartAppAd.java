// Stand-in for the StartApp ad SDK, which is not rebuilt: it never delivers an ad.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    public enum AdMode { VIDEO }

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    public void loadAd() {
    }

    public void loadAd(AdMode mode) {
    }

    public boolean isReady() {
        return false;
    }

    public boolean showAd() {
        return false;
    }
}
