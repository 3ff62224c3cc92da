/*
 * Shows the chapters of one session, picked by the "sessionID" intent extra, as a list, and hands
 * them on with that session's history record to other screens. Signed-in users get both lists
 * through FirebaseHelperClass callbacks, while others get them through ChapterService and
 * HistoryService, whose callbacks this activity implements. On both paths the chapters are
 * filtered by sessionId, sorted by id and passed to setAdapter. The history record is stored apart
 * in currentHistoryDetails, so the click handlers check the lateinit fields before starting
 * another activity.
 */
package com.melneren.v2.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ai.app.lib_main_android_v2.R
import com.melneren.v2.adapter.ModuleAdapter
import com.melneren.v2.graphUI.activity.CardActivity
import com.melneren.v2.moduleUI.activity.ChapterActivity
import com.v2.analytics.AnalyticsHelper
import com.v2.database.model.ChapterDetails
import com.v2.database.model.HistoryDetails
import com.v2.database.service.ChapterService
import com.v2.database.service.HistoryService
import com.v2.listener.RecyclerViewClickListener
import com.v2.utilities.CmnUtils

import unnamed.FirebaseHelperClass

class ModuleActivity : BaseActivity(), ChapterService.ChapterCallbacks, HistoryService.HistoryCallbacks,
    View.OnClickListener {

    private lateinit var imgBackHeader: AppCompatImageView
    private lateinit var txtHeader: AppCompatTextView
    private lateinit var rvModule: RecyclerView
    private lateinit var btnGenerate: AppCompatButton
    private lateinit var btnTheme: AppCompatButton

    /**
     * Set only in setAdapter, which holds the filtered, sorted chapters that are sent on as
     * "chapter_list".
     */
    private lateinit var allChapterList: List<ChapterDetails>

    private lateinit var moduleAdapter: ModuleAdapter
    private lateinit var chapterService: ChapterService
    private lateinit var historyService: HistoryService
    /**
     * Set only when a history record's sessionId equals sessionID. If none matches, it stays
     * uninitialized, so row clicks and the Generate and Theme buttons return early, while the back
     * and header clicks still close the screen.
     */
    private lateinit var currentHistoryDetails: HistoryDetails
    private lateinit var currentChapterDetails: ChapterDetails

    private lateinit var firebaseHelperClass: FirebaseHelperClass

    private var sessionID: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_module)
        AnalyticsHelper.getInstance().logEvent("event_app_module_shown", null);
        init()
    }

    private fun init() {
        imgBackHeader = findViewById(R.id.imgBackHeader)
        txtHeader = findViewById(R.id.txtHeader)
        rvModule = findViewById(R.id.rvModule)
        btnGenerate = findViewById(R.id.btnGenerate)
        btnTheme = findViewById(R.id.btnTheme)

        // The header text depends on the app_name string resource. "AI Paragraph" and "AI
        // Proposal" both show R.string.modules, and any name not listed gets "Course Module".
        if (getString(R.string.app_name) == "AI Academic") {
            txtHeader.text = "Academic Chapters"
        } else if (getString(R.string.app_name) == "AI Paragraph") {
            txtHeader.text = getString(R.string.modules)
        } else if (getString(R.string.app_name) == "AI Proposal") {
            txtHeader.text = getString(R.string.modules)
        } else {
            txtHeader.text = "Course Module"
        }

        btnTheme.setOnClickListener(this)
        btnGenerate.setOnClickListener(this)
        txtHeader.setOnClickListener(this)
        imgBackHeader.setOnClickListener(this)

        // Both services report back through this activity, to onChapterFetchSuccess and
        // onHistoryFetchSuccess.
        chapterService = ChapterService(getActivity(), lifecycleScope, this)

        historyService = HistoryService(getActivity(), lifecycleScope, this)

        firebaseHelperClass = FirebaseHelperClass(getActivity(), lifecycleScope)

        // A missing extra gives -1, and then only records whose sessionId is -1 match.
        sessionID = intent.getLongExtra("sessionID", -1)

        // This must come after sessionID is read and the services are built, because its callbacks
        // filter by sessionID and its signed-out branch calls the services.
        fetchHistory()
    }


    /**
     * The two remote fetches start together and may finish in either order. Only the history fetch
     * dismisses the loader.
     */
    private fun fetchHistory() {
        val userIn = getSharedPref().isUserSignIn
        if (userIn) {
            CmnUtils.showHistoryLoader(getActivity())
            firebaseHelperClass.fetchHistoryFromFirebase(object : FirebaseHelperClass.FirebaseHistoryCallBacks {
                override fun onHistorySuccessFetch(fbHistoryDetailsList: List<HistoryDetails>) {
                    CmnUtils.dismissHistoryLoader()
                    // The loop keeps the last match, so if several records share sessionID, the
                    // later one in the list wins. An empty list leaves the field unset.
                    for (item in fbHistoryDetailsList.indices) {
                        if (fbHistoryDetailsList[item].sessionId == sessionID) {
                            currentHistoryDetails = fbHistoryDetailsList[item];
                        }
                    }
                }

                override fun onHistoryFetchFail() {
                    CmnUtils.dismissHistoryLoader()
                    Toast.makeText(getActivity(), "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show()
                }
            })
            firebaseHelperClass.fetchChapterHistoryFromFB(object : FirebaseHelperClass.FirebaseChapterHistoryCallBacks {
                override fun onHistorySuccessFetch(fbChapterDetailsList: List<ChapterDetails>) {
                    val list = ArrayList<ChapterDetails>()
                    for (item in fbChapterDetailsList.indices) {
                        if (sessionID == fbChapterDetailsList.get(item).sessionId) {
                            list.add(fbChapterDetailsList.get(item));
                        }
                    }
                    // Sorting by id sets the row order, so ids 7, 3 and 5 show as 3, 5 and 7. The
                    // pos passed to the click handler indexes this same order.
                    val sortedChapterList = list.sortedBy { it.id }
                    setAdapter(sortedChapterList);
                }

                override fun onHistoryFetchFail() {
                    Toast.makeText(getActivity(), "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show()
                }
            })
        } else {
            // Both calls run, and their results come back through the callback overrides below.
            chapterService.getAllChapters()
            historyService.getAllHistories()
        }
    }

    /**
     * This runs on every successful chapter fetch and replaces both the stored list and the
     * adapter each time.
     */
    private fun setAdapter(sortedChapterList:List<ChapterDetails>) {
        allChapterList = sortedChapterList

        // The adapter gets its own copy of the list. The click handler reads the captured
        // sortedChapterList, so positions match the sorted order.
        moduleAdapter = ModuleAdapter(
            ArrayList(sortedChapterList),
            object : RecyclerViewClickListener {
                override fun onClick(pos: Int) {
                    AnalyticsHelper.getInstance().logEvent("event_app_module_list_pressed", null);
                    // The session loads apart from the chapters; until it has come, a row opens nothing.
                    if (!this@ModuleActivity::currentHistoryDetails.isInitialized) return
                    currentChapterDetails = sortedChapterList[pos]
                    var intent: Intent
                    // The target screen is chosen by app name: ChapterActivity for "AI Academic"
                    // and CardDetailActivity for any other.
                    if (getString(R.string.app_name) == "AI Academic")
                        intent = Intent(getActivity(), ChapterActivity::class.java)
                    else
                        intent = Intent(getActivity(), CardDetailActivity::class.java)

                    intent.putExtra("current_history", currentHistoryDetails);
                    intent.putExtra("current_chapter", currentChapterDetails);
                    // The whole session's chapter list goes along with the chosen chapter. It is
                    // wrapped in an ArrayList because putParcelableArrayListExtra takes that type.
                    intent.putParcelableArrayListExtra("chapter_list", ArrayList(allChapterList))
                    startActivity(intent)
                }
            })
        rvModule.setLayoutManager(LinearLayoutManager(getActivity()))
        rvModule.setAdapter(moduleAdapter)
    }

    /**
     * This applies the same sessionId filter and id sort as the signed-in path, so both paths give
     * the same row order.
     */
    override fun onChapterFetchSuccess(listChapter: List<ChapterDetails>) {
        val list = ArrayList<ChapterDetails>()
        for (item in listChapter.indices) {
            if (sessionID == listChapter.get(item).sessionId) {
                list.add(listChapter.get(item));
            }
        }
        val sortedChapterList = list.sortedBy { it.id }
        setAdapter(sortedChapterList);
    }

    /**
     * As on the signed-in path, the last record whose sessionId matches is kept.
     */
    override fun onHistoryFetchSuccess(listHistory: List<HistoryDetails>) {
        for (item in listHistory.indices) {
            if (listHistory.get(item).sessionId == sessionID) {
                currentHistoryDetails = listHistory.get(item);
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnGenerate -> {
                AnalyticsHelper.getInstance().logEvent("event_app_module_gen_btn_pressed", null);
                // Nothing opens until both the chapters and the session have loaded.
                if (!::allChapterList.isInitialized || !::currentHistoryDetails.isInitialized) return
                var intent = Intent(getActivity(), CardActivity::class.java)
                intent.putParcelableArrayListExtra("chapter_list", ArrayList(allChapterList))
                intent.putExtra("current_history", currentHistoryDetails);
                // Calling finish removes this screen, so going back from CardActivity does not
                // return here.
                finish()
                startActivity(intent)
            }
            // This branch opens CardActivity with the same extras as Generate. Only the logged
            // event differs.
            R.id.btnTheme -> {
                AnalyticsHelper.getInstance().logEvent("event_app_module_theme_pressed", null);
                if (!::allChapterList.isInitialized || !::currentHistoryDetails.isInitialized) return

                var intent = Intent(getActivity(), CardActivity::class.java)
                intent.putParcelableArrayListExtra("chapter_list", ArrayList(allChapterList))
                intent.putExtra("current_history", currentHistoryDetails);
                finish()
                startActivity(intent)
            }

            R.id.imgBackHeader -> {
                AnalyticsHelper.getInstance().logEvent("event_app_module_back_pressed", null);

                finish()
            }
            // Tapping the header logs the same back event as the back icon and closes the screen.
            R.id.txtHeader -> {
                AnalyticsHelper.getInstance().logEvent("event_app_module_back_pressed", null);

                finish()
            }
        }
    }

}
