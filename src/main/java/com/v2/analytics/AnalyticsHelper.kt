package com.v2.analytics

import stubs.Analytics

/** The app's analytics events, handed on to the analytics service. */
class AnalyticsHelper private constructor() {
    fun logEvent(name: String, params: Map<String, Any?>?) {
        Analytics.logEvent(name, params)
    }

    companion object {
        private val instance = AnalyticsHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
