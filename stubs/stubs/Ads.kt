// Stand-in for the ad service, which can't be had here: an interstitial request is recorded in
// Logcat and no ad is shown.
package stubs

import android.app.Activity
import android.util.Log

object Ads {
    fun showInterstitial(activity: Activity) {
        Log.i("Ads", "interstitial requested on " + activity.javaClass.simpleName)
    }
}
