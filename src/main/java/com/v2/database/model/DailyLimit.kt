package com.v2.database.model

/** The generations counted on one day. */
class DailyLimit(val date: String = "", val usedCount: Long = 0)
