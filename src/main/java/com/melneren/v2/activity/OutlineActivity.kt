/*
 * Shows a loader, sends the prompt extra to a chat-completions endpoint on a background thread,
 * and turns the reply into one history record and one chapter, both keyed by the same time-based
 * session id. Records of signed-in users go through FirebaseHelperClass, and records of other
 * users go through the local history and chapter services. It then counts a daily use, flags the
 * history list for reload and replaces itself with ModuleActivity for the new session. An empty or
 * failed reply only closes the screen with a message.
 */
package com.melneren.v2.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope

import com.ai.app.lib_main_android_v2.R
import com.melneren.v2.fragment.HistoryFrag
import com.v2.database.model.ChapterDetails
import com.v2.database.model.HistoryDetails
import com.v2.database.service.ChapterService
import com.v2.database.service.HistoryService
import com.v2.utilities.CmnUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import unnamed.FirebaseHelperClass

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Sends the create screen's prompt to the language model, stores the answer as a new session and
 * opens its chapters.
 */
class OutlineActivity : BaseActivity(), ChapterService.ChapterCallbacks, HistoryService.HistoryCallbacks {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outline)
        findViewById<AppCompatTextView>(R.id.txtHeader).text = intent.getStringExtra("header")
        findViewById<View>(R.id.imgBackHeader).setOnClickListener { finish() }
        CmnUtils.showOutlineLoader(activity)
        // generate runs on the main thread inside the lifecycle scope and leaves only the network
        // call to an IO thread; closing the screen cancels it.
        lifecycleScope.launch { generate() }
    }

    private suspend fun generate() {
        // Any exception from the request, such as a timeout or a reply without choices, becomes an
        // empty answer and takes the failure branch below.
        val answer = withContext(Dispatchers.IO) {
            try {
                askModel(intent.getStringExtra("prompt").orEmpty())
            } catch (e: Exception) {
                ""
            }
        }
        if (answer.isBlank()) {
            CmnUtils.removeOutlineDialog()
            Toast.makeText(activity, "Could not reach the writing model. Please try again.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // The current time in milliseconds is the session id. HistoryFrag sorts by it, so later
        // sessions are listed first, and ModuleActivity receives it as sessionID.
        val sessionId = System.currentTimeMillis()
        val topic = intent.getStringExtra("topic").orEmpty()
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(sessionId))
        val history = HistoryDetails(0, sessionId, topic, intent.getStringExtra("language").orEmpty(), date)
        // The whole answer is stored as a single chapter record of the new session.
        val chapter = ChapterDetails(sessionId, sessionId, "1", topic, answer, "")
        if (sharedPref.isUserSignIn) {
            val firebaseHelperClass = FirebaseHelperClass(activity, lifecycleScope)
            firebaseHelperClass.saveHistoryInFb(history)
            firebaseHelperClass.saveChapterInFb(chapter)
        } else {
            HistoryService(activity, lifecycleScope, this).insertHistory(history)
            ChapterService(activity, lifecycleScope, this).insertChapter(chapter)
        }
        // A use is counted only after a reply has been stored; a failed request returns above,
        // before this line.
        sharedPref.addDailyUsedCount()
        // Makes the dashboard's HistoryFrag reload when it resumes.
        HistoryFrag.setHistoryChanged(true)
        CmnUtils.removeOutlineDialog()
        startActivity(Intent(activity, ModuleActivity::class.java).putExtra("sessionID", sessionId))
        finish()
    }

    /** One chat-completions request to the model at the model_base_url setting; its answer's text. */
    private fun askModel(prompt: String): String {
        val connection = URL(getString(R.string.model_base_url) + "/chat/completions").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Waits up to 15 seconds to connect and up to 120 seconds for each wait on reply data.
            connection.connectTimeout = 15000
            connection.readTimeout = 120000
            connection.setRequestProperty("Content-Type", "application/json")
            val message = JSONObject().put("role", "user").put("content", prompt)
            val body = JSONObject().put("model", getString(R.string.model_name)).put("messages", JSONArray().put(message))
            // The body holds the model name and a single user message carrying the prompt; use
            // closes the stream once it is written.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val response = JSONObject(connection.inputStream.bufferedReader().readText())
            // Only the text of the first choice's message is kept.
            return response.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Both services take this activity as their callbacks. Inserting needs no fetched list, so
     * both methods stay empty.
     */
    override fun onChapterFetchSuccess(listChapter: List<ChapterDetails>) {}

    override fun onHistoryFetchSuccess(listHistory: List<HistoryDetails>) {}
}
