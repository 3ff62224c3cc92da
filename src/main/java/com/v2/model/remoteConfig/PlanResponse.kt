package com.v2.model.remoteConfig

/** The remote plan config: one entry for each app. */
class PlanResponse(val apps: List<AppWiseData> = emptyList())

/** One app's settings; max_length caps the create screens' text fields. */
class AppWiseData(val app_name: String = "", val max_length: Int = 0)
