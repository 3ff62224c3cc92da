/*
 * Shows the plan named by the intent_value extra and buys it when the buy button is tapped. A
 * successful purchase stores the plan as premium, returns RESULT_OK to the caller and closes the
 * screen. A failed purchase shows a message and leaves the screen open.
 */
package com.v2.activity

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.ai.app.lib_main_android_v2.R
import com.melneren.v2.activity.BaseActivity
import stubs.Billing

/**
 * The plan screen: shows the plan that the "intent_value" extra names and buys it through billing.
 */
open class SubscriptionActivity : BaseActivity(), View.OnClickListener {
    private lateinit var plan: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        // A missing extra means the basic plan; any value other than "basic", such as "advance",
        // shows the advance text.
        plan = intent.getStringExtra("intent_value") ?: "basic"
        findViewById<AppCompatTextView>(R.id.txtPlan).text =
            if (plan == "basic") "Basic plan: more generations every day"
            else "Advance plan: longer texts and more chapters"
        findViewById<AppCompatButton>(R.id.btnBuy).setOnClickListener(this)
        findViewById<View>(R.id.imgClose).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.imgClose) {
            onBackPressed()
        } else if (Billing.purchase(activity, plan)) {
            sharedPref.setPremium(plan)
            setResult(RESULT_OK)
            finish()
        } else {
            Toast.makeText(activity, "The purchase was not completed", Toast.LENGTH_SHORT).show()
        }
    }
}
