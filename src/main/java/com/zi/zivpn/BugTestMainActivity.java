package com.zi.zivpn;

import com.ironsource.mediationsdk.IronSource;

// Holds only the ad set-up that the V2Ray settings screen calls: the app's main screen is not part of this program
public class BugTestMainActivity {

    public static class Ads {

        /**
         * Static, so one flag covers the whole process rather than each screen.
         */
        public static boolean initialized = false;

        // Initialises the ad SDK once, before the first banner
        public static void init() {
            // Repeated calls do nothing, so any screen may call this before it loads a banner.
            if (!initialized) {
                IronSource.init();
                initialized = true;
            }
        }
    }
}
