/*
 * Shows an interstitial ad through Ads unless SharedPref marks the user as premium.
 */
package com.v2.ads

import android.app.Activity

import com.v2.sharedPref.SharedPref
import stubs.Ads

object AdUtils {
    /** Premium users see no ads. */
    fun showInterstitialAd(activity: Activity) {
        if (!SharedPref(activity).isPremium) Ads.showInterstitial(activity)
    }
}
