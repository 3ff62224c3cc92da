/*
 * Holds helpers shared across screens: JSON parsing with Gson, lookup of this app's plan config
 * entry, and two progress dialogs kept in singleton fields, so any screen can close a dialog that
 * another screen opened.
 */
package com.v2.utilities

import android.app.Activity
import android.app.ProgressDialog

import com.ai.app.lib_main_android_v2.R
import com.google.gson.Gson
import com.v2.model.remoteConfig.AppWiseData
import com.v2.model.remoteConfig.PlanResponse

object CmnUtils {
    private var historyLoader: ProgressDialog? = null
    private var outlineLoader: ProgressDialog? = null

    /**
     * Null or empty JSON gives null, while malformed JSON makes Gson throw.
     */
    fun <T> convertClass(json: String?, cls: Class<T>): T? =
        if (json.isNullOrEmpty()) null else Gson().fromJson(json, cls)

    /** This app's entry in the plan config, found by the app_name string. */
    fun getRemoteConfigByApp(activity: Activity, planResponse: PlanResponse): AppWiseData =
        planResponse.apps.first { it.app_name == activity.getString(R.string.app_name) }

    fun showHistoryLoader(activity: Activity) {
        // Closing any earlier loader first means at most one history dialog is open at a time.
        dismissHistoryLoader()
        historyLoader = ProgressDialog.show(activity, null, "Loading history…")
    }

    fun dismissHistoryLoader() {
        historyLoader?.dismiss()
        historyLoader = null
    }

    fun showOutlineLoader(activity: Activity) {
        removeOutlineDialog()
        outlineLoader = ProgressDialog.show(activity, null, "Please wait…")
    }

    fun removeOutlineDialog() {
        outlineLoader?.dismiss()
        outlineLoader = null
    }
}
