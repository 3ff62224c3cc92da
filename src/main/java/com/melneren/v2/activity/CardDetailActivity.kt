/*
 * Shows one generated chapter passed in through the intent extras "current_chapter" and
 * "current_history". The screen shows the chapter's text, an optional image loaded from a local
 * file path, and actions to read the text aloud, switch to a full-screen reading view, edit the
 * text (premium only), copy, share, export to PDF, send feedback, and open subscription screens.
 * onCreate must inflate the layout before init() binds the views, fills the lateinit fields and
 * reads the extras. contentGenerate holds the current text, and the copy, share, speech, PDF and
 * menu actions all read it. A saved edit updates that text and the chapter, then stores the
 * chapter in Firebase if the user is signed in, or in the local database through ChapterService if
 * not. Back presses unwind full-screen mode first, then edit mode, and only then leave the screen.
 */
package com.melneren.v2.activity

import B.PlanConfig

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.ai.app.lib_main_android_v2.R
import com.melneren.v2.TTSHandler
import com.melneren.v2.fragment.HistoryFrag
import com.melneren.v2.utilities.Utils
import com.v2.activity.SubscriptionActivity
import com.v2.ads.AdUtils
import com.v2.analytics.AnalyticsHelper
import com.v2.database.model.ChapterDetails
import com.v2.database.model.DailyLimit
import com.v2.database.model.HistoryDetails
import com.v2.database.service.ChapterService
import com.v2.database.service.DailyLimitService
import com.v2.model.remoteConfig.AppWiseData
import com.v2.model.remoteConfig.PlanResponse
import com.v2.sharedPref.SharedPref
import com.v2.utilities.CmnUtils

import unnamed.FirebaseHelperClass

open class CardDetailActivity : BaseActivity(), DailyLimitService.DailyLimitCallBacks,
    ChapterService.ChapterCallbacks, View.OnClickListener {
    /**
     * Text currently shown. Copy, share, PDF, speech and the dot menu all read it, btnSave
     * replaces it, and onBackPressed restores txtContent from it when edit mode is left without
     * saving.
     */
    private var contentGenerate: String = ""
    private var imgUrl: String = ""
    private var firebaseID: String = ""
    private var chapterId: Long = 0
    private var sessionID: Long = 0
    private var language = ""
    /**
     * Compared with -1: when it equals -1, back opens DashboardActivity instead of finishing, and
     * openDotMenu receives true as its last flag.
     */
    private var pos: Int = 0
    /**
     * 0 means speech has not been started since the screen opened. Both 0 and 1 start speech, 2
     * means speech was started, and stopPlay sets it to 1. Only this class writes it, so if speech
     * ends by itself the value stays 2 and the next press stops playback instead of restarting it.
     */
    private var playStatus: Int = 0 //1 is from stop 2 is for play


    private var chapterNumber: String = ""
    private var chapterName: String = ""

    private var createdDate: String = ""
    private var createdTime: String = ""
    /**
     * The lateinit fields below are all set in init(). Reading one before init() has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dailyLimitService: DailyLimitService
    private lateinit var chapterService: ChapterService
    private lateinit var currentChapterDetail: ChapterDetails
    private lateinit var currentHistoryDetails: HistoryDetails
    private lateinit var remoteConfigData: AppWiseData


    private lateinit var svResult: ScrollView
    private lateinit var txtContent: AppCompatTextView
    private lateinit var txtHeader: AppCompatTextView
    private lateinit var imgMusic: AppCompatImageView
    private lateinit var imgPdf: AppCompatImageView
    private lateinit var imgPexel: AppCompatImageView
    private lateinit var imgBackHeader: AppCompatImageView
    private lateinit var imgFullScreen: AppCompatImageView
    private lateinit var imgCloseFullScreen: AppCompatImageView
    private lateinit var imgShareFooter: AppCompatImageView
    private lateinit var imgCopyFooter: AppCompatImageView
    private lateinit var imgFeedBackFooter: AppCompatImageView

    private lateinit var imgProIconFooter: AppCompatImageView
    private lateinit var imgDotHeader: AppCompatImageView
    private lateinit var imgShareHeader: AppCompatImageView
    private lateinit var imgCopyHeader: AppCompatImageView
    private lateinit var imgProIconHeader: AppCompatImageView
    private lateinit var imgEdit: AppCompatImageView
    private lateinit var etEdit: AppCompatEditText
    private lateinit var btnSave: AppCompatButton

    private lateinit var llResult: LinearLayoutCompat
    private lateinit var llEditSection: LinearLayoutCompat
    private lateinit var llParent: LinearLayoutCompat
    private lateinit var layoutFooter: View
    private lateinit var firebaseHelperClass: FirebaseHelperClass
    /**
     * Built near the end of init() with the history's language. stopPlay uses it from onPause and
     * onDestroy.
     */
    private lateinit var ttsHandler: TTSHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before init(), because init() looks up every view with
        // findViewById.
        setContentView(R.layout.activity_card_detail)
        // Logged on every creation, including when the activity is recreated.
        AnalyticsHelper.getInstance().logEvent("event_app_result_shown", null)
        init()
    }

    /**
     * Binds the views and routes all their clicks to onClick, builds the services, reads the
     * chapter and history extras, then fills the text, image, premium badges, speech engine and
     * header.
     */
    private fun init() {
        llResult = findViewById(R.id.llResult)
        imgPexel = findViewById(R.id.imgPexel)
        llEditSection = findViewById(R.id.llEditSection)
        imgProIconFooter = findViewById(R.id.imgProIconFooter)
        imgMusic = findViewById(R.id.imgMusic)
        imgPdf = findViewById(R.id.imgPdf)
        txtHeader = findViewById(R.id.txtHeader)
        imgBackHeader = findViewById(R.id.imgBackHeader)
        imgShareFooter = findViewById(R.id.imgShareFooter)
        imgCopyFooter = findViewById(R.id.imgCopyFooter)
        imgFeedBackFooter = findViewById(R.id.imgFeedBackFooter)
        imgDotHeader = findViewById(R.id.imgDotHeader)
        imgShareHeader = findViewById(R.id.imgShareHeader)
        imgCopyHeader = findViewById(R.id.imgCopyHeader)
        imgProIconHeader = findViewById(R.id.imgProIconHeader)
        txtContent = findViewById(R.id.txtContent)
        svResult = findViewById(R.id.svResult)
        layoutFooter = findViewById(R.id.layoutFooter)
        imgEdit = findViewById(R.id.imgEdit)
        etEdit = findViewById(R.id.etEdit)
        btnSave = findViewById(R.id.btnSave)
        llParent = findViewById(R.id.llParent)
        imgCloseFullScreen = findViewById(R.id.imgCloseFullScreen)
        imgFullScreen = findViewById(R.id.imgFullScreen)

        imgFullScreen.setOnClickListener(this)
        imgCloseFullScreen.setOnClickListener(this)
        imgProIconFooter.setOnClickListener(this)
        imgMusic.setOnClickListener(this)
        imgPdf.setOnClickListener(this)
        imgShareFooter.setOnClickListener(this)
        imgCopyFooter.setOnClickListener(this)
        imgFeedBackFooter.setOnClickListener(this)
        imgProIconHeader.setOnClickListener(this)
        imgShareHeader.setOnClickListener(this)
        imgEdit.setOnClickListener(this)
        btnSave.setOnClickListener(this)
        imgDotHeader.setOnClickListener(this)
        imgCopyHeader.setOnClickListener(this)
        imgBackHeader.setOnClickListener(this)
        txtHeader.setOnClickListener(this)
        // Both services get this activity as their callback target and lifecycleScope, so their
        // coroutines are tied to the activity lifecycle.
        chapterService = ChapterService(activity, lifecycleScope, this)
        dailyLimitService = DailyLimitService(activity, lifecycleScope, this)
        firebaseHelperClass = FirebaseHelperClass(activity, lifecycleScope)

        // A missing plan config throws before remoteConfigData can be set.
        val planResponse = PlanConfig.readAs(
            SharedPref(activity),
            CmnUtils,
            PlanResponse::class.java,
            "null cannot be cast to non-null type com.v2.model.remoteConfig.PlanResponse"
        )
        // Chooses this app's remote-config entry from the plan response through CmnUtils.
        remoteConfigData = CmnUtils.getRemoteConfigByApp(activity, planResponse)
        // Both extras are required. The !! throws NullPointerException if either is missing, so
        // the screen cannot open without them.
        currentChapterDetail = intent.getParcelableExtra("current_chapter")!!
        currentHistoryDetails = intent.getParcelableExtra("current_history")!!
        chapterId = currentChapterDetail.id
        // sessionId, chapterResult and imagePath are nullable on the model. A null in any of them
        // throws here.
        sessionID = currentChapterDetail.sessionId!!
        contentGenerate = currentChapterDetail.chapterResult!!
        imgUrl = currentChapterDetail.imagePath!!
        language = currentHistoryDetails.language

        // An empty path skips loading the image. If the file cannot be decoded,
        // BitmapFactory.decodeFile returns null and the image view is left empty.
        if(currentChapterDetail.imagePath!!.isNotEmpty()) {
            val myBitmap = BitmapFactory.decodeFile(currentChapterDetail.imagePath)
            imgPexel.setImageBitmap(myBitmap)
        }

        // Only the footer copy and share buttons are hidden. The header copy and share buttons
        // stay visible.
        imgCopyFooter.visibility = View.GONE
        imgShareFooter.visibility = View.GONE


        llResult.visibility = View.VISIBLE
        // Premium users see no pro badges. Everyone else sees both the header and footer badges.
        if (sharedPref.isPremium) {
            imgProIconHeader.visibility = View.GONE
            imgProIconFooter.visibility = View.GONE
        } else {
            imgProIconHeader.visibility = View.VISIBLE
            imgProIconFooter.visibility = View.VISIBLE
        }


        txtContent.text = contentGenerate


        // The speech engine is built with the history's language, and speakText is given the same
        // language on each call.
        ttsHandler = TTSHandler(activity, language)
        layoutFooter.visibility = View.VISIBLE
        val genType = getString(R.string.result)
        setHeader(genType)
    }

    /**
     * Required by DailyLimitCallBacks. It does nothing here, so daily-limit results are ignored on
     * this screen.
     */
    override fun getDailyLimit(dailyLimit: DailyLimit?) {

    }

    /**
     * Required by ChapterCallbacks. Fetched chapter lists are ignored on this screen.
     */
    override fun onChapterFetchSuccess(listChapter: List<ChapterDetails>) {
    }

    /**
     * Undoes the full-screen branch of onClick. It restores the dashboard background, the
     * non-full-screen text and tint colour, the header actions and the footer. It is called by the
     * close button and by onBackPressed. The header pro badge comes back only for non-premium
     * users.
     */
    private fun onCloseFullScreenClick() {
        txtContent.setTextColor(
            ContextCompat.getColor(
                activity,
                R.color.non_full_screen_text
            )
        )
        txtHeader.setTextColor(ContextCompat.getColor(activity, R.color.non_full_screen_text))
        imgBackHeader.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                this,
                R.color.non_full_screen_text
            )
        )
        llParent.setBackgroundResource(R.drawable.bg_dashboard)
        imgCloseFullScreen.visibility = View.GONE
        imgDotHeader.visibility = View.VISIBLE
        imgCopyHeader.visibility = View.VISIBLE
        imgShareHeader.visibility = View.VISIBLE
        layoutFooter.visibility = View.VISIBLE
        imgFullScreen.visibility = View.VISIBLE
        if (sharedPref.isPremium) {
            imgProIconHeader.visibility = View.GONE
        } else {
            imgProIconHeader.visibility = View.VISIBLE
        }
    }


    /**
     * One handler for every view that init() registered, chosen by view id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgEdit -> {
                AnalyticsHelper.getInstance().logEvent("event_app_result_edit_btn_pressed", null)

                // Premium users switch to edit mode. The editor is filled with the displayed text,
                // and the footer and full-screen button are hidden until the text is saved or back
                // is pressed.
                if (sharedPref.isPremium) {
                    imgFullScreen.visibility = View.GONE
                    llEditSection.visibility = View.VISIBLE
                    svResult.visibility = View.GONE
                    etEdit.setText(txtContent.text.toString())
                    layoutFooter.visibility = View.GONE
                } else {
                    Toast.makeText(
                        activity, getString(R.string.buy_premium_to_edit), Toast.LENGTH_LONG
                    ).show()
                    // Chooses the subscription screen by the app_name resource. One name opens
                    // com.v2.activity.SubscriptionActivity with "advance". Four names open the
                    // no-tab screen for a result (request code 1010, intent_value "result_page").
                    // Any other name opens the tabbed screen. The pro header and pro footer
                    // branches repeat the same three-way choice, so the three copies must be
                    // changed together.
                    if (getString(R.string.app_name) == "AI E-Book Generator") {
                        Utils.startActivityWithIntent(
                            activity,
                            SubscriptionActivity::class.java,
                            "advance"
                        )
                    }
                    else if (getString(R.string.app_name) == "AI Legal Assistant" ||
                        getString(R.string.app_name) == "AI Legal Document" ||
                        getString(R.string.app_name) == "AI Paragraph" ||
                        getString(R.string.app_name) == "AI Proposal"
                    ) {
                        val intent = Intent(
                            activity,
                            com.v2.subscription.subs_no_tab.SubscriptionActivity::class.java
                        )
                        intent.putExtra("intent_value", "result_page")
                        // In this file only the no-tab screen is started for a result, so only
                        // that route can reach the discount check in onActivityResult.
                        startActivityForResult(intent, 1010)
                    } else {
                        Utils.startActivityWithIntent(
                            activity,
                            com.v2.subscription.sub_tab.SubscriptionActivity::class.java,
                            "advance"
                        )
                    }
                }
            }

            // Turns on full-screen reading: a black background, full-screen text and tint colour,
            // and the header actions, footer and full-screen button hidden. Only the close button
            // stays, and pressing it or back undoes all of this.
            R.id.imgFullScreen -> {
                AnalyticsHelper.getInstance().logEvent("event_app_result_fullscreen_pressed", null)

                txtContent.setTextColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.full_screen_text
                    )
                )
                txtHeader.setTextColor(ContextCompat.getColor(activity, R.color.full_screen_text))

                imgBackHeader.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this,
                        R.color.full_screen_text
                    )
                )
                llParent.setBackgroundColor(Color.BLACK)
                imgCloseFullScreen.visibility = View.VISIBLE
                imgDotHeader.visibility = View.GONE
                imgCopyHeader.visibility = View.GONE
                imgShareHeader.visibility = View.GONE
                layoutFooter.visibility = View.GONE
                imgFullScreen.visibility = View.GONE

                // Hidden even for non-premium users while in full screen. onCloseFullScreenClick
                // brings it back.
                imgProIconHeader.visibility = View.GONE
            }

            R.id.imgCloseFullScreen -> {
                AnalyticsHelper.getInstance().logEvent("event_app_result_close_full_screen_pressed", null)

                onCloseFullScreenClick()
            }

            R.id.imgProIconHeader -> {
                AnalyticsHelper.getInstance().logEvent("event_app_result_pro_header_pressed", null)

                if (getString(R.string.app_name) == "AI E-Book Generator") {
                    Utils.startActivityWithIntent(
                        activity,
                        SubscriptionActivity::class.java,
                        "advance"
                    )
                } else if (getString(R.string.app_name) == "AI Legal Assistant" ||
                    getString(R.string.app_name) == "AI Legal Document" ||
                    getString(R.string.app_name) == "AI Paragraph" ||
                    getString(R.string.app_name) == "AI Proposal"
                ) {
                    val intent = Intent(
                        activity,
                        com.v2.subscription.subs_no_tab.SubscriptionActivity::class.java
                    )
                    intent.putExtra("intent_value", "result_page")
                    startActivityForResult(intent, 1010)

                } else {
                    Utils.startActivityWithIntent(
                        activity,
                        com.v2.subscription.sub_tab.SubscriptionActivity::class.java,
                        "advance"
                    )
                }
            }

            R.id.imgProIconFooter -> {
                AnalyticsHelper.getInstance().logEvent("event_app_result_pro_footer_pressed", null)

                if (getString(R.string.app_name) == "AI E-Book Generator") {
                    Utils.startActivityWithIntent(
                        activity,
                        SubscriptionActivity::class.java,
                        "advance"
                    )
                } else if (getString(R.string.app_name) == "AI Legal Assistant" ||
                    getString(R.string.app_name) == "AI Legal Document" ||
                    getString(R.string.app_name) == "AI Paragraph" ||
                    getString(R.string.app_name) == "AI Proposal"
                ) {
                    val intent = Intent(
                        activity,
                        com.v2.subscription.subs_no_tab.SubscriptionActivity::class.java
                    )
                    intent.putExtra("intent_value", "result_page")
                    startActivityForResult(intent, 1010)

                } else {
                    Utils.startActivityWithIntent(
                        activity,
                        com.v2.subscription.sub_tab.SubscriptionActivity::class.java,
                        "advance"
                    )
                }
            }

            R.id.imgCopyHeader -> {
                Utils.copyText(activity, contentGenerate, "event_app_result_copy_header_pressed")
            }

            R.id.imgMusic -> {

                AnalyticsHelper.getInstance().logEvent("event_app_result_music_pressed", null)


                // States 0 and 1 both start speech. Every '#' and '*' is removed first, so "##
                // Title *x*" is spoken as " Title x".
                if (playStatus == 0) {
                    playStatus = 2
                    ttsHandler.speakText(contentGenerate.replace("#", "").replace("*", ""), language)
                    imgMusic.setImageResource(R.drawable.ic_pause)
                } else if (playStatus == 1) {
                    playStatus = 2
                    ttsHandler.speakText(contentGenerate.replace("#", "").replace("*", ""), language)
                    imgMusic.setImageResource(R.drawable.ic_pause)
                } else if (playStatus == 2) {
                    stopPlay()
                }
            }

            R.id.imgFeedBackFooter -> {

                AnalyticsHelper.getInstance().logEvent("event_app_result_feedback_footer_pressed", null)


                // Signed-in users get the report sheet. Others get a sign-in dialog. A successful
                // sign-in only sets the HistoryFrag changed flag and does not open the report
                // sheet, and a failed sign-in does nothing.
                if (sharedPref.isUserSignIn) {
                    showReportBottomSheet()
                } else {
                    showSignInDialog(object : FirebaseHelperClass.GoogleSigninCallbacks {
                        override fun onSignSuccess() {
                            HistoryFrag.setHistoryChanged(true)
                        }

                        override fun onSignFail() {

                        }
                    })
                }
            }

            R.id.imgCopyFooter -> {
                Utils.copyText(activity, contentGenerate, "event_app_result_copy_footer_pressed")

            }

            R.id.imgShareHeader -> {
                Utils.shareText(activity, contentGenerate, "event_app_result_share_header_pressed")

            }

            R.id.imgPdf -> {
                AnalyticsHelper.getInstance().logEvent("event_app_result_create_pdf_pressed", null)

                // Passed the "savePdf" mode with the current text, language and image path. init()
                // already asserted that the path is not null.
                createTextToPdf("savePdf", 
                    contentGenerate,
                    language, currentChapterDetail.imagePath!!)
            }

            R.id.imgShareFooter -> {
                Utils.shareText(activity, contentGenerate, "event_app_result_share_footer_pressed")

            }

            // The back arrow and the header text log the same event. Both go through
            // onBackPressed, so they leave full-screen or edit mode before leaving the screen.
            R.id.imgBackHeader -> {
                AnalyticsHelper.getInstance().logEvent("event_app_result_back_pressed", null)


                onBackPressed()
            }

            R.id.txtHeader -> {
                AnalyticsHelper.getInstance().logEvent("event_app_result_back_pressed", null)

                onBackPressed()
            }

            R.id.imgDotHeader -> {

                AnalyticsHelper.getInstance().logEvent("event_app_result_dot_header_pressed", null)


                // Opens the dot menu anchored to the dot icon, with the current text, language and
                // image path, and pos == -1 as the last flag.
                openDotMenu(
                    imgDotHeader, contentGenerate, language,
                    currentChapterDetail.imagePath!!, pos == -1
                )
            }

            R.id.btnSave -> {
                AnalyticsHelper.getInstance().logEvent("event_app_result_edit_sve_btn_pressed", null)

                // A blank or whitespace-only entry is rejected, and the screen stays in edit mode.
                if (etEdit.text.toString().isBlank()) {
                    Toast.makeText(
                        activity, getString(R.string.please_enter_some_text),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Leaves edit mode and restores the full-screen button and footer that imgEdit
                    // hid.
                    llEditSection.visibility = View.GONE
                    svResult.visibility = View.VISIBLE
                    imgFullScreen.visibility = View.VISIBLE

                    layoutFooter.visibility = View.VISIBLE
                    HistoryFrag.setHistoryChanged(true)
                    txtContent.text = etEdit.text.toString()
                    // contentGenerate is updated as well as the view. Otherwise a later back press
                    // in edit mode would restore the old text, and copy, share, speech and PDF
                    // would keep using it.
                    contentGenerate = etEdit.text.toString()
                    // Reads txtContent after it was updated on the line above, so the chapter gets
                    // the edited text.
                    currentChapterDetail.chapterResult = txtContent.text.toString()
                    // Signed-in users' chapters are saved through the Firebase helper. Otherwise
                    // the chapter is updated locally through chapterService.
                    if (sharedPref.isUserSignIn)
                        firebaseHelperClass.updateChapterHistoryInFb(currentChapterDetail)
                    else
                        updateHistoryInLocalDB(currentChapterDetail)


                }

            }

        }
    }

    private fun setHeader(genType: String) {
        txtHeader.text = genType
    }

    /**
     * Sets state 1 rather than 0 and shows the play icon again. The speech engine is told to stop
     * even when nothing is playing.
     */
    private fun stopPlay() {
        playStatus = 1
        ttsHandler.stopSpeech()
        imgMusic.setImageResource(R.drawable.ic_play)
    }

    /**
     * Stopping here and in onPause ends speech whenever the screen is left or destroyed.
     */
    override fun onDestroy() {
        stopPlay()
        super.onDestroy()
    }

    override fun onPause() {
        stopPlay()
        super.onPause()
    }

    private fun updateHistoryInLocalDB(chapterDetails: ChapterDetails) {
        chapterService.updateChapter(chapterDetails)
    }

    /**
     * The request code is not checked. Any result with RESULT_OK whose "show_discount" extra is
     * true opens the discount sheet, and missing data counts as false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            val isDiscountApply = data?.getBooleanExtra("show_discount", false) ?: false
            if (isDiscountApply) {
                launchDiscountBtmSheet()
            }
        }
    }


    /**
     * Unwinds one level per press. Full-screen mode is closed first, then edit mode (a visible
     * editor). Only after both is an interstitial shown and the screen left.
     */
    override fun onBackPressed() {
        if (imgCloseFullScreen.visibility == View.VISIBLE) {
            onCloseFullScreenClick()
        } else {
            if (llEditSection.visibility == View.VISIBLE) {
                // Leaving edit mode discards unsaved edits
                txtContent.text = contentGenerate
                llEditSection.visibility = View.GONE
                svResult.visibility = View.VISIBLE
                imgFullScreen.visibility = View.VISIBLE
                layoutFooter.visibility = View.VISIBLE
            } else {
                // The interstitial is requested before navigating. When pos is -1 the dashboard
                // opens, and otherwise the activity finishes.
                AdUtils.showInterstitialAd(activity)
                if (pos == -1) {
                    Utils.startActivity(activity, DashboardActivity::class.java, true)
                } else
                    finish()
            }
        }
    }
}
