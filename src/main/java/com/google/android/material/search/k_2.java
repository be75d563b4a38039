package com.google.android.material.search;

import android.view.View;

import com.zi.zivpn.activities.V2raySettingActivity;

// The app's own Runnable, made as (activity, case); case 11 leaves JSON mode for the GUI
public final class k_2 implements Runnable {

    public final V2raySettingActivity activity;
    public final int which;

    public k_2(V2raySettingActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void run() {
        if (which == 11) {
            activity.jsonScrollView.setVisibility(View.GONE);
            activity.guiLayout.setVisibility(View.VISIBLE);
            activity.jsonMode = false;
            activity.invalidateOptionsMenu();
        }
    }
}
