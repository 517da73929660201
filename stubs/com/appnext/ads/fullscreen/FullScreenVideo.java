// Stand-in for the Appnext ad SDK, which is not rebuilt: it never delivers an ad.
package com.appnext.ads.fullscreen;

import android.content.Context;

public class FullScreenVideo {

    public FullScreenVideo(Context context, String placementId) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showAd() {
    }
}
