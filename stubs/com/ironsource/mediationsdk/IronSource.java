// Stand-in for the IronSource ad SDK, which no registry here serves: it shows no ads and reaches no server.
// A banner is a plain empty view; loading it reports "loaded" once the SDK was initialised, else "failed".
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {

    private static boolean initialized = false;

    public static void init() {
        initialized = true;
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    /**
     * Calls the listener at once, unlike the networked SDK.
     */
    public static void loadBanner(IronSourceBannerLayout banner, String placement) {
        if (banner.listener == null) {
            return;
        }
        if (initialized) {
            banner.listener.onAdLoaded();
        } else {
            banner.listener.onAdLoadFailed();
        }
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.setLevelPlayBannerListener(null);
    }
}
