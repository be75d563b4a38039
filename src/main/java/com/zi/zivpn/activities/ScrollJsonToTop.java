package com.zi.zivpn.activities;

// Scrolls the JSON view back to its top
public final class ScrollJsonToTop implements Runnable {

    public final V2raySettingActivity activity;

    public ScrollJsonToTop(V2raySettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Scrolls both x and y to 0, the top-left corner of the scroll view.
        activity.jsonScrollView.scrollTo(0, 0);
    }
}
