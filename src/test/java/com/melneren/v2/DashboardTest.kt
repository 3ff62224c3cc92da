/*
 * Drives the launcher screen under Robolectric with the local model server running. One activity
 * instance only seeds a history row through HistoryService. A second, fresh instance is polled
 * until its history list fills, and then every string in its view tree is checked. The test then
 * writes a newer row straight into AppDatabase, flags the change through HistoryFrag and cycles
 * pause and resume so the list is read again. Last, it clicks a list row and checks which screen
 * and session the started intent carries.
 */
package com.melneren.v2

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.melneren.v2.activity.DashboardActivity
import com.melneren.v2.activity.ModuleActivity
import com.melneren.v2.fragment.HistoryFrag
import com.v2.database.model.HistoryDetails
import com.v2.database.service.HistoryService

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start; also the README's run example, which prints what the launcher screen shows. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Collects strings depth first. A TextView gives its non-empty text plus its hint if set. A
     * ListView gives the toString of each adapter item. Any other ViewGroup joins its children in
     * child order. ListView must be matched before ViewGroup because it is one, and its items
     * would otherwise be read only as child views.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() } + listOfNotNull(view.hint?.toString())
        is ListView -> (0 until (view.adapter?.count ?: 0)).map { view.adapter.getItem(it).toString() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launcherShowsTheCreateButtonsAndHistory() {
        // Started before any activity and stopped in finally, so a failed assertion still frees
        // the port for later tests.
        val server = startModelServer()
        try {
            // This instance exists only to lend HistoryService a Context and a lifecycleScope for
            // the insert; its own screen is never checked.
            val seed = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
            // runBlocking holds the test until the insert returns, so the row exists before the
            // next dashboard reads history.
            runBlocking {
                HistoryService(seed, seed.lifecycleScope, object : HistoryService.HistoryCallbacks {
                    override fun onHistoryFetchSuccess(listHistory: List<HistoryDetails>) {}
                }).insertHistory(HistoryDetails(0, 42, "Tides of the moon", "English", "2026-12-01 10:00"))
            }
            // Built after the insert so that its first history read can include the seeded row.
            val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
            val dashboard = controller.get()
            val list = dashboard.findViewById<ViewGroup>(com.ai.app.lib_main_android_v2.R.id.flHistory)
            // History arrives from other threads, so the main looper is pumped until the list
            // shows any text, rather than being read once.
            idleUntil { texts(list).isNotEmpty() }
            val shown = texts(dashboard.window.decorView)
            shown.forEach { println("DashboardActivity shows: " + it.replace("\n", " | ")) }
            assertEquals(true, shown.containsAll(listOf("Academic writing", "Story", "Story outline")))
            assertEquals(true, shown.any { it.startsWith("Tides of the moon") })

            // A changed history (a new session, a sign-in) is read again when the dashboard resumes.
            com.v2.database.AppDatabase(dashboard).insertHistory(HistoryDetails(0, 43, "Neap tides", "English", "2026-12-02 09:00"))
            // Together with the pause and resume, this flag is what the test counts on to make the
            // list re-read; the row inserted just above should then come first.
            HistoryFrag.setHistoryChanged(true)
            controller.pause().resume()
            idleUntil { texts(list).first().startsWith("Neap tides") }

            (list.getChildAt(0) as ListView).performItemClick(null, 1, 0)
            // Position 1 is the second row: with Neap tides (session 43) now on top, the seeded
            // Tides of the moon row sits below it, hence the expected sessionID of 42.
            val opened = shadowOf(dashboard).nextStartedActivity
            assertEquals(ModuleActivity::class.java.name, opened.component!!.className)
            // The default of -1 makes a missing extra fail the check instead of passing as zero.
            assertEquals(42L, opened.getLongExtra("sessionID", -1))
        } finally {
            server.stop(0)
        }
    }
}
