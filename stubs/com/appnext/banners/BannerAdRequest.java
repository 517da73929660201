// Stand-in for the Appnext ad SDK, which is not rebuilt: it never delivers an ad.
package com.appnext.banners;

public class BannerAdRequest {
}
