/*
 * Builds one item_card view per chapter from the chapter_list extra inside llCards, with the topic
 * from the current_history extra as the header. A missing history leaves the header empty, and a
 * missing chapter list gives no cards.
 */
package com.melneren.v2.graphUI.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import com.ai.app.lib_main_android_v2.R
import com.melneren.v2.activity.BaseActivity
import com.v2.database.model.ChapterDetails
import com.v2.database.model.HistoryDetails

/** The session's chapters as cards (name and text) under the session's topic. */
class CardActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card)
        val history = intent.getParcelableExtra<HistoryDetails>("current_history")
        findViewById<AppCompatTextView>(R.id.txtHeader).text = history?.topic
        findViewById<View>(R.id.imgBackHeader).setOnClickListener { finish() }
        val llCards = findViewById<LinearLayout>(R.id.llCards)
        for (chapter in intent.getParcelableArrayListExtra<ChapterDetails>("chapter_list").orEmpty()) {
            // Inflated against llCards for its layout params but attached only by the addView
            // below.
            val card = layoutInflater.inflate(R.layout.item_card, llCards, false)
            card.findViewById<AppCompatTextView>(R.id.txtTitle).text = chapter.chapterName
            card.findViewById<AppCompatTextView>(R.id.txtDescription).text = chapter.chapterResult
            llCards.addView(card)
        }
    }
}
