/*
 * Collects a topic and opens the create activity for the chosen kind of text, with the history
 * list shown in flHistory. Each click first copies the topic into AICreateActivity.selectedTopic,
 * which the create screen reads, then starts AICreateActivity with the matching screen extra.
 */
package com.melneren.v2.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.ai.app.lib_main_android_v2.R
import com.melneren.v2.fragment.HistoryFrag
import com.v2.analytics.AnalyticsHelper

/** The start: a topic, one button for each create screen, and the history below them. */
class DashboardActivity : BaseActivity(), View.OnClickListener {
    private lateinit var etTopic: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        AnalyticsHelper.getInstance().logEvent("event_app_dashboard_shown", null)
        etTopic = findViewById(R.id.etTopic)
        findViewById<View>(R.id.btnAcademic).setOnClickListener(this)
        findViewById<View>(R.id.btnStory).setOnClickListener(this)
        findViewById<View>(R.id.btnStoryOutline).setOnClickListener(this)
        // This runs only on a fresh start; after recreation the restored HistoryFrag is already in
        // place.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.flHistory, HistoryFrag()).commit()
        }
    }

    override fun onClick(v: View) {
        AICreateActivity.selectedTopic = etTopic.text.toString()
        // Any id other than the academic and story buttons means the story-outline button.
        val screen = when (v.id) {
            R.id.btnAcademic -> AICreateActivity.ACADEMIC
            R.id.btnStory -> AICreateActivity.STORY
            else -> AICreateActivity.STORY_OUTLINE
        }
        startActivity(Intent(activity, AICreateActivity::class.java).putExtra(AICreateActivity.SCREEN, screen))
    }
}
