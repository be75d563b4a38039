package c4;

import android.view.View;

import com.ironsource.mediationsdk.LevelPlayBannerListener;

// Shows the banner frame when an ad loads and hides it when loading fails
public class BannerEventListener implements LevelPlayBannerListener {

    public final BannerVisibilityListener listener;

    public BannerEventListener(BannerVisibilityListener listener) {
        this.listener = listener;
    }

    /**
     * GONE rather than INVISIBLE, so a banner that failed to load takes no space in the layout.
     */
    @Override
    public void onAdLoaded() {
        listener.setBannerVisibility(View.VISIBLE);
    }

    @Override
    public void onAdLoadFailed() {
        listener.setBannerVisibility(View.GONE);
    }
}
