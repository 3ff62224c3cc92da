/*
 * Shows saved sessions in a ListView, newest first by session id. They come from
 * FirebaseHelperClass when the user is signed in and from the local history service otherwise. The
 * list loads when the view is made and again on resume whenever the shared historyChanged flag was
 * set, as OutlineActivity does after storing a session. A tapped row opens ModuleActivity for that
 * session.
 */
package com.melneren.v2.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.lifecycle.lifecycleScope

import com.melneren.v2.activity.ModuleActivity
import com.v2.database.model.HistoryDetails
import com.v2.database.service.HistoryService

import unnamed.FirebaseHelperClass

/** The sessions, newest first; a row opens its chapters. */
class HistoryFrag : BaseFrag(), HistoryService.HistoryCallbacks {
    private lateinit var lvHistory: ListView

    companion object {
        /**
         * Kept in the companion, so all instances share it and other screens can set it.
         */
        private var historyChanged = false

        @JvmStatic
        fun setHistoryChanged(changed: Boolean) {
            historyChanged = changed
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        lvHistory = ListView(inflater.context)
        loadHistory()
        return lvHistory
    }

    override fun onResume() {
        super.onResume()
        if (historyChanged) loadHistory()
    }

    /** Reads the sessions again; a change flagged before this read is taken in by it. */
    private fun loadHistory() {
        // Cleared before the read starts, so a flag set while the read runs causes one more reload
        // at the next resume.
        historyChanged = false
        if (sharedPref.isUserSignIn) {
            FirebaseHelperClass(mActivity, lifecycleScope).fetchHistoryFromFirebase(object :
                FirebaseHelperClass.FirebaseHistoryCallBacks {
                override fun onHistorySuccessFetch(fbHistoryDetailsList: List<HistoryDetails>) {
                    onHistoryFetchSuccess(fbHistoryDetailsList)
                }

                // A failed fetch leaves the list as it was.
                override fun onHistoryFetchFail() {}
            })
        } else {
            HistoryService(mActivity, lifecycleScope, this).getAllHistories()
        }
    }

    override fun onHistoryFetchSuccess(listHistory: List<HistoryDetails>) {
        // The sorted copy is captured by the click listener, so positions map back to it: ids 100,
        // 300 and 200 show as 300, 200, 100, and tapping the top row opens 300.
        val histories = listHistory.sortedByDescending { it.sessionId }
        lvHistory.adapter = ArrayAdapter(mActivity, android.R.layout.simple_list_item_1,
            histories.map { "${it.topic}\n${it.createdDate}" })
        lvHistory.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(mActivity, ModuleActivity::class.java).putExtra("sessionID", histories[position].sessionId))
        }
    }
}
