/*
 * Saves and loads the signed-in user's sessions, chapters and reports in FirebaseStore, building
 * every path from the user id in SharedPref. Writes turn an object into a Map by a Gson JSON round
 * trip, and reads turn each stored record back into the requested class the same way. Fetches
 * launch on Main in the given scope and report through one of the callback interfaces.
 */
package unnamed

import android.app.Activity

import com.google.gson.Gson
import com.v2.database.model.ChapterDetails
import com.v2.database.model.HistoryDetails
import com.v2.sharedPref.SharedPref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import stubs.FirebaseStore

/**
 * The signed-in user's sessions, chapters and reports in the Firebase store, under
 * users/{user id}/...; callbacks run on the main thread.
 */
class FirebaseHelperClass(private val activity: Activity, private val scope: CoroutineScope) {
    private val gson = Gson()

    interface FirebaseHistoryCallBacks {
        fun onHistorySuccessFetch(fbHistoryDetailsList: List<HistoryDetails>)
        fun onHistoryFetchFail()
    }

    interface FirebaseChapterHistoryCallBacks {
        fun onHistorySuccessFetch(fbChapterDetailsList: List<ChapterDetails>)
        fun onHistoryFetchFail()
    }

    interface GoogleSigninCallbacks {
        fun onSignSuccess()
        fun onSignFail()
    }

    /**
     * The user id is read on each call, so a sign-in made after construction changes the path
     * used.
     */
    private fun collection(name: String) = "users/" + SharedPref(activity).userId() + "/" + name

    fun fetchHistoryFromFirebase(callBacks: FirebaseHistoryCallBacks) {
        scope.launch(Dispatchers.Main) {
            // An exception thrown by the read, or by onHistorySuccessFetch itself, ends in
            // onHistoryFetchFail.
            try {
                callBacks.onHistorySuccessFetch(read("histories", HistoryDetails::class.java))
            } catch (e: Exception) {
                callBacks.onHistoryFetchFail()
            }
        }
    }

    fun fetchChapterHistoryFromFB(callBacks: FirebaseChapterHistoryCallBacks) {
        scope.launch(Dispatchers.Main) {
            try {
                callBacks.onHistorySuccessFetch(read("chapters", ChapterDetails::class.java))
            } catch (e: Exception) {
                callBacks.onHistoryFetchFail()
            }
        }
    }

    /**
     * Sessions are keyed by sessionId, while chapters are keyed by their row id.
     */
    fun saveHistoryInFb(history: HistoryDetails) = write("histories", history.sessionId.toString(), history)

    fun saveChapterInFb(chapter: ChapterDetails) = write("chapters", chapter.id.toString(), chapter)

    /**
     * Writes under the same chapter id that saveChapterInFb uses.
     */
    fun updateChapterHistoryInFb(chapter: ChapterDetails) = saveChapterInFb(chapter)

    fun saveReportInFb(report: String) =
        write("reports", System.currentTimeMillis().toString(), mapOf("report" to report))

    private fun write(collection: String, id: String, value: Any) {
        // Gson parses untyped JSON numbers as Double, so Long fields are stored as doubles in the
        // map.
        @Suppress("UNCHECKED_CAST")
        FirebaseStore.set(collection(collection), id, gson.fromJson(gson.toJson(value), Map::class.java) as Map<String, Any?>)
    }

    private fun <T> read(collection: String, cls: Class<T>): List<T> =
        FirebaseStore.get(collection(collection)).map { gson.fromJson(gson.toJsonTree(it), cls) }
}
