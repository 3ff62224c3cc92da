package com.v2.subscription.subs_no_tab

import android.content.Intent

/** The plan screen that, closed unpaid, asks its caller to offer the discount. */
class SubscriptionActivity : com.v2.activity.SubscriptionActivity() {
    override fun onBackPressed() {
        if (!sharedPref.isPremium) setResult(RESULT_OK, Intent().putExtra("show_discount", true))
        super.onBackPressed()
    }
}
