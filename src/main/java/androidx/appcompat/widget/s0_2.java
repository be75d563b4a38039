package androidx.appcompat.widget;

import com.zi.zivpn.activities.V2raySettingActivity;

// The app's own Runnable, made as (activity, case); case 9 scrolls the JSON view back to its top
public final class s0_2 implements Runnable {

    public final V2raySettingActivity activity;
    public final int which;

    public s0_2(V2raySettingActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void run() {
        if (which == 9) {
            activity.jsonScrollView.scrollTo(0, 0);
        }
    }
}
