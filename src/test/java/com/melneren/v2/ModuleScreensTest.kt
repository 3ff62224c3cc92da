/*
 * Covers the module screen, which lists one session's chapters. The tests check which store the
 * list is read from, how rows and buttons navigate, and what happens before the session loads or
 * when the fetch fails. The module helper builds the screen for a session id, waits for both the
 * adapter and the session record, and lays the list out so that every row has a view holder. names
 * then reads each row's description text. Signing in through SharedPref switches a freshly built
 * screen from the local AppDatabase to the store that FirebaseHelperClass writes to.
 */
package com.melneren.v2

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.ai.app.lib_main_android_v2.R
import com.melneren.v2.activity.CardDetailActivity
import com.melneren.v2.activity.ModuleActivity
import com.melneren.v2.graphUI.activity.CardActivity
import com.v2.database.AppDatabase
import com.v2.database.model.ChapterDetails
import com.v2.database.model.HistoryDetails
import com.v2.sharedPref.SharedPref

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import stubs.FirebaseStore

import unnamed.FirebaseHelperClass

@RunWith(RobolectricTestRunner::class)
class ModuleScreensTest : ScreenTest() {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Callers that click rows rely on the sessionLoaded wait, because clicks need the session
     * record as well as the chapters.
     */
    private fun module(sessionID: Long): Pair<ModuleActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(ModuleActivity::class.java,
            Intent(app, ModuleActivity::class.java).putExtra("sessionID", sessionID)).setup().get()
        val rows = activity.findViewById<RecyclerView>(R.id.rvModule)
        idleUntil { rows.adapter != null && sessionLoaded(activity) }
        // 1000 by 2000 bounds give every row in these short lists a view holder; names fails with
        // a null holder on any row left unlaid.
        rows.layout(0, 0, 1000, 2000)
        return activity to rows
    }

    /**
     * Reads by adapter position, so the result shows the screen's order, not the order of
     * insertion.
     */
    private fun names(rows: RecyclerView) = (0 until rows.adapter!!.itemCount).map {
        rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.txtDescription).text.toString()
    }

    @Test
    fun listsTheSessionsChaptersInIdOrderFromTheStoreThatSignInPicks() {
        val database = AppDatabase(app)
        database.insertHistory(HistoryDetails(0, 7, "Rivers", "English", "today"))
        // Chapters of sessions 7 and 8 are interleaved; only session 7's rows, Source then Delta,
        // should show, in the order of their rising generated ids.
        for ((session, name) in listOf(7L to "Source", 8L to "Other session", 7L to "Delta")) {
            database.insertChapter(ChapterDetails(0, session, "1", name, "text", ""))
        }
        assertEquals(listOf("Source", "Delta"), names(module(7).second))

        // From here on the user is signed in, so newly built module screens read the store instead
        // of the local rows above.
        SharedPref(app).setUserSignIn("reader")
        // This screen only lends a context and a lifecycleScope to the FirebaseHelperClass writes.
        val screen = Robolectric.buildActivity(ModuleActivity::class.java).setup().get()
        val firebase = FirebaseHelperClass(screen, screen.lifecycleScope)
        firebase.saveHistoryInFb(HistoryDetails(0, 7, "Rivers", "English", "today"))
        // Saved with ids 30, 10 and 20, an insertion-ordered read would give Mouth, Spring, Bend;
        // the expected Spring, Bend, Mouth shows ordering by id.
        for ((id, name) in listOf(30L to "Mouth", 10L to "Spring", 20L to "Bend")) {
            firebase.saveChapterInFb(ChapterDetails(id, 7, "1", name, "text", ""))
        }
        // Chapter 40 belongs to session 8 and must be filtered out of session 7's list.
        firebase.saveChapterInFb(ChapterDetails(40, 8, "1", "Other session", "text", ""))
        assertEquals(listOf("Spring", "Bend", "Mouth"), names(module(7).second))
    }

    @Test
    fun rowsGenerateThemeAndBackOpenTheirScreens() {
        val database = AppDatabase(app)
        database.insertHistory(HistoryDetails(0, 3, "Glaciers", "English", "today"))
        database.insertChapter(ChapterDetails(0, 3, "1", "Ice ages", "Ice moved south.", ""))
        database.insertChapter(ChapterDetails(0, 3, "2", "Moraines", "Rocks piled up.", ""))

        val (activity, rows) = module(3)
        // Position 1 is Moraines, the second chapter; the intent must carry that chapter, the
        // Glaciers history and the full list of two.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(CardDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("Moraines", detail.getParcelableExtra<ChapterDetails>("current_chapter")!!.chapterName)
        assertEquals("Glaciers", detail.getParcelableExtra<HistoryDetails>("current_history")!!.topic)
        assertEquals(2, detail.getParcelableArrayListExtra<ChapterDetails>("chapter_list")!!.size)

        // Both buttons finish the module screen and open CardActivity for the same session, so one
        // loop checks both; each pass builds a fresh module screen because the previous one is
        // finishing.
        for (button in listOf(R.id.btnGenerate, R.id.btnTheme)) {
            val (screen, _) = module(3)
            screen.findViewById<View>(button).performClick()
            assertTrue(screen.isFinishing)
            val cards = Robolectric.buildActivity(CardActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
            assertEquals("Glaciers", cards.findViewById<TextView>(R.id.txtHeader).text.toString())
            // The card at index 1 should carry the second chapter's text, Rocks piled up.
            val card = cards.findViewById<ViewGroup>(R.id.llCards).getChildAt(1)
            assertEquals("Rocks piled up.", card.findViewById<TextView>(R.id.txtDescription).text.toString())
            cards.findViewById<View>(R.id.imgBackHeader).performClick()
            assertTrue(cards.isFinishing)
        }
        // The first screen is still open, since only its row was clicked, so its own back button
        // is checked last.
        activity.findViewById<View>(R.id.imgBackHeader).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nothingOpensBeforeTheSessionLoadsAndAFailedFetchLiftsTheLoader() {
        // No history record exists for session 9, so the session never loads even though its
        // chapter row appears.
        AppDatabase(app).insertChapter(ChapterDetails(0, 9, "1", "Orphan", "No session holds it.", ""))
        val activity = Robolectric.buildActivity(ModuleActivity::class.java,
            Intent(app, ModuleActivity::class.java).putExtra("sessionID", 9L)).setup().get()
        val rows = activity.findViewById<RecyclerView>(R.id.rvModule)
        // Only the adapter is awaited, because sessionLoaded would never turn true here.
        idleUntil { rows.adapter != null }
        rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        activity.findViewById<View>(R.id.btnGenerate).performClick()
        activity.findViewById<View>(R.id.btnTheme).performClick()
        // Without a loaded session, none of the row, generate or theme clicks may start an
        // activity or finish the screen.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)

        // A signed-in user whose histories hold a document with a non-numeric sessionId is how
        // this test drives the fetch into its failure path.
        SharedPref(app).setUserSignIn("unreadable")
        FirebaseStore.set("users/unreadable/histories", "broken", mapOf("sessionId" to "not a number"))
        // Built with no sessionID extra; what is checked is that the loader dialog closes and the
        // error toast appears.
        Robolectric.buildActivity(ModuleActivity::class.java).setup()
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals("Something went wrong! Please try again.", ShadowToast.getTextOfLatestToast())
    }
}
