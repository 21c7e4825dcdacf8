// Stand-in for the ad SDK's MobileAds: the ad service is not part of this project, so
// initializing it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * The real method starts the SDK with the application id; here both arguments are ignored.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
