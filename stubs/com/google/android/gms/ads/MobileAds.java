// Stand-in for the ads SDK's MobileAds: an outside ad service that is not rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Nothing to set up: the stand-in talks to no ad server. */
    public static void initialize(Context context, String applicationId) {
    }
}
