/*
 * Stand-in for the ads SDK's MobileAds (the ad service can't be reached here): initialising does
 * nothing, since no ad is ever requested from a server.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
