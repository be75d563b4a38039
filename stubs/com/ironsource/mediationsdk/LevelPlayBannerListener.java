// Stand-in for the IronSource ad SDK's banner listener (see IronSource.java)
package com.ironsource.mediationsdk;

public interface LevelPlayBannerListener {

    void onAdLoaded();

    void onAdLoadFailed();
}
