/*
 * Runs all three create screens end to end against the local model server, and in a second test
 * runs one with no server at all. For each screen, generateFrom types a topic and a key point,
 * clicks generate, and builds the outline screen from the intent that the click queued. The test
 * then waits for the outline screen to start the module screen, checks the daily counter, and
 * opens the first chapter to read its text from the intent extra. Preferences and the database
 * persist across the loop within one test, so the counter rises by one per screen.
 */
package com.melneren.v2

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ai.app.lib_main_android_v2.R
import com.melneren.v2.activity.AICreateActivity
import com.melneren.v2.activity.CardDetailActivity
import com.melneren.v2.activity.ModuleActivity
import com.melneren.v2.activity.OutlineActivity
import com.v2.database.AppDatabase
import com.v2.database.model.ChapterDetails
import com.v2.sharedPref.SharedPref

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GenerationTest : ScreenTest() {
    private val app = RuntimeEnvironment.getApplication()

    /** Generate on a create screen, then the outline screen that it starts; gives that screen. */
    private fun generateFrom(screen: String, topicId: Int, buttonId: Int, topic: String): OutlineActivity {
        // The SCREEN extra chooses the layout AICreateActivity shows, which is why the topic field
        // and button ids are passed in per screen.
        val create = Robolectric.buildActivity(AICreateActivity::class.java,
            Intent(app, AICreateActivity::class.java).putExtra(AICreateActivity.SCREEN, screen)).setup().get()
        create.findViewById<TextView>(topicId).text = topic
        create.findViewById<TextView>(R.id.etKeyPoint).text = "tides"
        create.findViewById<View>(buttonId).performClick()
        // Robolectric records started activities without running them, so the test takes the
        // queued intent and builds OutlineActivity from it itself.
        return Robolectric.buildActivity(OutlineActivity::class.java, shadowOf(create).nextStartedActivity).setup().get()
    }

    @Test
    fun generateEndsInTheModuleScreenWithTheModelsAnswer() {
        val server = startModelServer()
        try {
            // Academic writing uses etText with rlGenerationBtn, while both story screens use
            // etTopic with btnGenerate.
            val screens = listOf(Triple(AICreateActivity.ACADEMIC, R.id.etText, R.id.rlGenerationBtn),
                Triple(AICreateActivity.STORY, R.id.etTopic, R.id.btnGenerate), Triple(AICreateActivity.STORY_OUTLINE, R.id.etTopic, R.id.btnGenerate))
            for ((index, screenIds) in screens.withIndex()) {
                val (screen, topicId, buttonId) = screenIds
                // The last screen runs signed in, so its session goes to the Firebase store.
                if (index == 2) SharedPref(app).setUserSignIn("reader")
                // A topic unique to each screen lets the final check prove that the answer came
                // from this iteration's prompt.
                val topic = "Lunar $screen"
                val outline = generateFrom(screen, topicId, buttonId, topic)
                // peek leaves the intent queued, so nextStartedActivity below can still take it.
                idleUntil { shadowOf(outline).peekNextStartedActivity() != null }
                assertTrue(outline.isFinishing)
                // One count per successful generation: it reads 1 after the academic screen and 3
                // after the story outline.
                assertEquals(index + 1L, SharedPref(app).dailyUsedCount())

                val module = Robolectric.buildActivity(ModuleActivity::class.java, shadowOf(outline).nextStartedActivity).setup().get()
                val rows = module.findViewById<RecyclerView>(R.id.rvModule)
                // Exactly one chapter row and a loaded session are both required, since row clicks
                // do nothing without the session.
                idleUntil { rows.adapter?.itemCount == 1 && sessionLoaded(module) }
                // An unsized RecyclerView lays out no children, so it needs bounds before any view
                // holder can be found.
                rows.layout(0, 0, 1000, 1000)
                idleUntil { rows.findViewHolderForAdapterPosition(0) != null }
                rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
                val detail = shadowOf(module).nextStartedActivity
                assertEquals(CardDetailActivity::class.java.name, detail.component!!.className)
                val text = detail.getParcelableExtra<ChapterDetails>("current_chapter")!!.chapterResult!!
                // The server's answer starts with "# " and the topic and repeats the key points,
                // so the typed "tides" must appear; the text itself is the failure message.
                assertTrue(text, text.startsWith("# $topic") && text.contains("tides"))
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun anUnreachableModelStoresAndCountsNothing() {
        // No server is started here, so the request to the model address fails.
        val outline = generateFrom(AICreateActivity.STORY, R.id.etTopic, R.id.btnGenerate, "Comets")
        idleUntil { outline.isFinishing }
        assertEquals("Could not reach the writing model. Please try again.", ShadowToast.getTextOfLatestToast())
        assertEquals(0L, SharedPref(app).dailyUsedCount())
        // History and chapter tables are summed into one check: both must stay empty.
        assertEquals(0, AppDatabase(app).histories().size + AppDatabase(app).chapters().size)
    }
}
