/*
 * Wraps AppDatabase's chapter calls in coroutines on the caller's scope: queries run on
 * Dispatchers.IO, and results reach ChapterCallbacks on Main.
 */
package com.v2.database.service

import android.app.Activity

import com.v2.database.AppDatabase
import com.v2.database.model.ChapterDetails

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Chapters in the local database; reads and writes run on IO, callbacks on the main thread. */
class ChapterService(activity: Activity, private val scope: CoroutineScope, private val callbacks: ChapterCallbacks) {
    private val database = AppDatabase(activity)

    interface ChapterCallbacks {
        fun onChapterFetchSuccess(listChapter: List<ChapterDetails>)
    }

    fun getAllChapters() {
        scope.launch(Dispatchers.Main) {
            callbacks.onChapterFetchSuccess(withContext(Dispatchers.IO) { database.chapters() })
        }
    }

    /**
     * Suspends until the insert finishes and returns the new row id, which later updateChapter
     * calls match on.
     */
    suspend fun insertChapter(chapter: ChapterDetails): Long = withContext(Dispatchers.IO) { database.insertChapter(chapter) }

    fun updateChapter(chapter: ChapterDetails) {
        // Nothing reports when this completes, and cancelling scope before the coroutine runs
        // drops the write.
        scope.launch(Dispatchers.IO) { database.updateChapter(chapter) }
    }
}
