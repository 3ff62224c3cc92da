/*
 * Wraps AppDatabase's history calls in coroutines on the caller's scope, querying on
 * Dispatchers.IO and handing the list to HistoryCallbacks on Main.
 */
package com.v2.database.service

import android.app.Activity

import com.v2.database.AppDatabase
import com.v2.database.model.HistoryDetails

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sessions in the local database; reads and writes run on IO, callbacks on the main thread. */
class HistoryService(activity: Activity, private val scope: CoroutineScope, private val callbacks: HistoryCallbacks) {
    private val database = AppDatabase(activity)

    interface HistoryCallbacks {
        fun onHistoryFetchSuccess(listHistory: List<HistoryDetails>)
    }

    fun getAllHistories() {
        // Launching on Main and switching to IO only for the query keeps the callback on the main
        // thread.
        scope.launch(Dispatchers.Main) {
            callbacks.onHistoryFetchSuccess(withContext(Dispatchers.IO) { database.histories() })
        }
    }

    suspend fun insertHistory(history: HistoryDetails): Long = withContext(Dispatchers.IO) { database.insertHistory(history) }
}
