package com.v2.database.service

import android.app.Activity

import com.v2.database.model.DailyLimit

import kotlinx.coroutines.CoroutineScope

/** The day's count service; the count itself is kept in SharedPref. */
class DailyLimitService(activity: Activity, scope: CoroutineScope, callBacks: DailyLimitCallBacks) {
    interface DailyLimitCallBacks {
        fun getDailyLimit(dailyLimit: DailyLimit?)
    }
}
