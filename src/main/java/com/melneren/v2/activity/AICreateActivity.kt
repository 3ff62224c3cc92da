/*
 * Chooses one create fragment from the launching intent and places it in flContainer; the
 * dashboard fills selectedTopic before starting this activity.
 */
package com.melneren.v2.activity

import android.os.Bundle

import com.ai.app.lib_main_android_v2.R
import com.melneren.v2.fragment.aiAcademic.AcademicFrag
import com.melneren.v2.fragment.aiStory.StoryFrag
import com.melneren.v2.fragment.aiStory.StoryOutlineFrag

/** Hosts the create screen that the "screen" extra names. */
class AICreateActivity : BaseActivity() {

    companion object {
        /** The dashboard's topic, read once by the create screen. */
        var selectedTopic = ""
        const val SCREEN = "screen"
        const val ACADEMIC = "academic"
        const val STORY = "story"
        const val STORY_OUTLINE = "story_outline"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_create)
        // On recreation the fragment manager restores the fragment itself, so adding it here again
        // would stack a second copy.
        if (savedInstanceState == null) {
            // A missing or unknown screen, and STORY itself, all fall to the story screen.
            val fragment = when (intent.getStringExtra(SCREEN)) {
                ACADEMIC -> AcademicFrag()
                STORY_OUTLINE -> StoryOutlineFrag()
                else -> StoryFrag()
            }
            supportFragmentManager.beginTransaction().replace(R.id.flContainer, fragment).commit()
        }
    }
}
