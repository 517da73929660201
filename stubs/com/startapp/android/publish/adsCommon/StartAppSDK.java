// Stand-in for the StartApp ad SDK, which is not rebuilt: it never delivers an ad.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
    }
}
