/*
 * A Runnable that hides the activity's JSON scroll view, shows its GUI layout, clears jsonMode and
 * rebuilds the options menu.
 */
package com.zi.zivpn.activities;

import android.view.View;

// Leaves JSON mode for the GUI
public final class SwitchToGuiMode implements Runnable {

    public final V2raySettingActivity activity;

    public SwitchToGuiMode(V2raySettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.jsonScrollView.setVisibility(View.GONE);
        activity.guiLayout.setVisibility(View.VISIBLE);
        activity.jsonMode = false;
        // Runs last, so the menu is prepared again after jsonMode changes.
        activity.invalidateOptionsMenu();
    }
}
