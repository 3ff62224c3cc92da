// Stand-in for the app store's billing service, which can't be had here: every purchase answers
// unpaid, unless a test's own call has set paidForTest.
package stubs

import android.app.Activity
import android.util.Log

object Billing {
    var paidForTest = false

    fun purchase(activity: Activity, productId: String): Boolean {
        Log.i("Billing", "purchase of $productId asked on " + activity.javaClass.simpleName + ", paid: $paidForTest")
        return paidForTest
    }
}
