/*
 * Robolectric tests of CardDetailActivity, the screen that shows one generated chapter, and of the
 * two plan screens it opens. Each test opens the screen through open(), which first saves a
 * chapter row so that the id in the intent matches a stored row. Tests then drive views by click
 * and check visible state, toasts, started intents, the clipboard, text-to-speech, written PDFs,
 * SharedPref and the Firebase store. Plan and sign-in state are set through SharedPref before the
 * screen opens.
 */
package com.melneren.v2

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.ai.app.lib_main_android_v2.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import com.melneren.v2.activity.CardDetailActivity
import com.v2.database.AppDatabase
import com.v2.database.model.ChapterDetails
import com.v2.database.model.HistoryDetails
import com.v2.sharedPref.SharedPref

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

import stubs.Billing
import unnamed.FirebaseHelperClass

import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class CardDetailTest : ScreenTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Markdown-style text: the screen shows and copies it as is and puts it unchanged in the PDF,
     * but reads it aloud without the ## and ** markers.
     */
    private val text = "## Coral\nReefs **glow** at night."

    private fun open(imagePath: String = ""): CardDetailActivity {
        // Inserting first gives a real row id, so an edit saved by id finds the row; sessionId 5
        // matches the history passed below.
        val chapterId = AppDatabase(app).insertChapter(ChapterDetails(0, 5, "1", "Reefs", text, imagePath))
        val intent = Intent(app, CardDetailActivity::class.java)
            .putExtra("current_chapter", ChapterDetails(chapterId, 5, "1", "Reefs", text, imagePath))
            .putExtra("current_history", HistoryDetails(1, 5, "Coral", "English", "today"))
        // setup() takes the activity through create, start and resume, so its views are ready to
        // click.
        return Robolectric.buildActivity(CardDetailActivity::class.java, intent).setup().get()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showsTheChapterAndItsImageUnderTheResultHeader() {
        val image = File(app.cacheDir, "reef.png")
        // A 4x4 PNG in the cache dir gives the screen a real image file to load.
        FileOutputStream(image).use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = open(image.absolutePath)
        assertEquals("Result", activity.findViewById<TextView>(R.id.txtHeader).text.toString())
        assertEquals(text, activity.findViewById<TextView>(R.id.txtContent).text.toString())
        assertNotNull(activity.findViewById<android.widget.ImageView>(R.id.imgPexel).drawable)
    }

    @Test
    fun fullScreenThenBackRestoresEveryView() {
        val activity = open()
        // Full screen hides the footer and header icons and turns the text white.
        activity.click(R.id.imgFullScreen)
        assertFalse(activity.visible(R.id.layoutFooter) || activity.visible(R.id.imgProIconHeader) || activity.visible(R.id.imgDotHeader))
        assertEquals(Color.WHITE, activity.findViewById<TextView>(R.id.txtContent).currentTextColor)
        // The first back only leaves full screen; the screen finishes on the second.
        activity.onBackPressed()
        assertTrue(activity.visible(R.id.layoutFooter) && activity.visible(R.id.imgProIconHeader) && activity.visible(R.id.imgDotHeader)
            && activity.visible(R.id.imgFullScreen) && !activity.visible(R.id.imgCloseFullScreen))
        assertEquals(app.getColor(R.color.non_full_screen_text), activity.findViewById<TextView>(R.id.txtContent).currentTextColor)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPremiumEditIsSavedInTheStoreThatSignInPicks() {
        SharedPref(app).setPremium("basic")
        // Runs signed out first; the sign-in made on the second pass is stored in SharedPref and
        // is not undone here.
        for (signedIn in listOf(false, true)) {
            if (signedIn) SharedPref(app).setUserSignIn("writer")
            val activity = open()
            activity.click(R.id.imgEdit)
            assertTrue(activity.visible(R.id.llEditSection))
            // Blank text is refused with a toast and leaves the editor open.
            activity.findViewById<TextView>(R.id.etEdit).text = "  "
            activity.click(R.id.btnSave)
            assertEquals(app.getString(R.string.please_enter_some_text), ShadowToast.getTextOfLatestToast())
            assertTrue(activity.visible(R.id.llEditSection))
            activity.findViewById<TextView>(R.id.etEdit).text = "Edited $signedIn"
            activity.click(R.id.btnSave)
            assertEquals("Edited $signedIn", activity.findViewById<TextView>(R.id.txtContent).text.toString())

            var stored: List<ChapterDetails> = emptyList()
            // Reads back the chapters stored under the current user, using the activity's
            // lifecycleScope so that the fetch runs on the main looper.
            FirebaseHelperClass(activity, activity.lifecycleScope).fetchChapterHistoryFromFB(object :
                FirebaseHelperClass.FirebaseChapterHistoryCallBacks {
                override fun onHistorySuccessFetch(fbChapterDetailsList: List<ChapterDetails>) { stored = fbChapterDetailsList }
                override fun onHistoryFetchFail() {}
            })
            // Idling the main looper runs the launched fetch and its callback before stored is
            // checked.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            if (signedIn) {
                // When signed in, the edit goes to Firebase, which holds exactly this chapter, and
                // not to the local table.
                assertEquals(listOf("Edited true"), stored.map { it.chapterResult })
                assertFalse(AppDatabase(app).chapters().any { it.chapterResult == "Edited true" })
            } else {
                // When signed out, the edit reaches the local table from a background coroutine,
                // so the condition is handed to idleUntil rather than checked once.
                idleUntil { AppDatabase(app).chapters().any { it.chapterResult == "Edited false" } }
            }
        }
    }

    @Test
    fun editAndProIconsSendAFreeUserToTheAdvancePlan() {
        val activity = open()
        // A free user tapping any of the three gets the sub_tab plan screen asking for the advance
        // plan, and the editor never opens.
        for (id in listOf(R.id.imgEdit, R.id.imgProIconHeader, R.id.imgProIconFooter)) {
            activity.click(id)
            val subscription = shadowOf(activity).nextStartedActivity
            assertEquals(com.v2.subscription.sub_tab.SubscriptionActivity::class.java.name, subscription.component!!.className)
            assertEquals("advance", subscription.getStringExtra("intent_value"))
        }
        assertFalse(activity.visible(R.id.llEditSection))
    }

    @Test
    fun copyShareAndReadAloud() {
        val activity = open()
        activity.click(R.id.imgCopyHeader)
        // Copy puts the raw text, markers included, on the clipboard.
        assertEquals(text, (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        activity.click(R.id.imgShareHeader)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        activity.click(R.id.imgMusic)
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The spoken text drops the ** markers and the ##, but keeps the space after the ##, so
        // "## Coral" becomes " Coral".
        assertEquals(" Coral\nReefs glow at night.", speech.lastSpokenText)
        // A second tap on the same icon stops the speech.
        activity.click(R.id.imgMusic)
        assertTrue(speech.isStopped)
    }

    /**
     * Extracts the text of page 1 with iText.
     */
    private fun pdfText(file: File) = PdfReader(file.absolutePath).let { PdfTextExtractor.getTextFromPage(it, 1) }

    @Test
    fun thePdfIconAndTheDotMenuWriteAndShareThePdf() {
        val activity = open()
        // PDFs are written to the app's external Documents dir, and the first tap leaves exactly
        // one file there.
        val documents = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        activity.click(R.id.imgPdf)
        assertTrue(pdfText(documents.listFiles()!!.single()).contains("Reefs **glow** at night."))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("PDF saved to"))

        activity.click(R.id.imgDotHeader)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("Save PDF", "Share PDF"), (0 until menu.menu.size()).map { menu.menu.getItem(it).title.toString() })
        // Item 1 is Share PDF: it starts a chooser whose wrapped intent carries the PDF type, and
        // it writes a second file.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1))
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", share.type)
        assertEquals(2, documents.listFiles()!!.size)
    }

    @Test
    fun feedbackSignsInFirstThenSendsAReport() {
        val activity = open()
        // When signed out, the feedback icon first asks the user to sign in; accepting and then
        // idling the looper completes the sign-in.
        activity.click(R.id.imgFeedBackFooter)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(SharedPref(app).isUserSignIn)

        // Once signed in, the same icon opens the report sheet, and an empty report is refused
        // with a toast.
        activity.click(R.id.imgFeedBackFooter)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<View>(R.id.btnSubmit)!!.performClick()
        assertEquals(app.getString(R.string.please_enter_some_text), ShadowToast.getTextOfLatestToast())
        sheet.findViewById<TextView>(R.id.etReport)!!.text = "The ending repeats"
        sheet.findViewById<View>(R.id.btnSubmit)!!.performClick()
        assertFalse(sheet.isShowing)
        // The report is stored as a map in the user's reports collection, with the text under the
        // key report.
        assertEquals("The ending repeats", stubs.FirebaseStore.get("users/" + SharedPref(app).userId() + "/reports").single()["report"])
    }

    @Test
    fun backLeavesTheEditorBeforeTheScreen() {
        SharedPref(app).setPremium("basic")
        val activity = open()
        activity.click(R.id.imgEdit)
        // Unsaved edits are dropped: the first back closes the editor and keeps the original text,
        // and the second finishes the screen.
        activity.findViewById<TextView>(R.id.etEdit).text = "Unsaved"
        activity.onBackPressed()
        assertFalse(activity.visible(R.id.llEditSection))
        assertEquals(text, activity.findViewById<TextView>(R.id.txtContent).text.toString())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPlanScreenClosedUnpaidOffersTheDiscount() {
        val plans = Robolectric.buildActivity(com.v2.subscription.subs_no_tab.SubscriptionActivity::class.java,
            Intent(app, com.v2.subscription.subs_no_tab.SubscriptionActivity::class.java).putExtra("intent_value", "result_page")).setup().get()
        // With Billing not marked paid, the purchase fails with a toast.
        plans.click(R.id.btnBuy)
        assertEquals("The purchase was not completed", ShadowToast.getTextOfLatestToast())
        plans.click(R.id.imgClose)
        // Closed unpaid, the subs_no_tab screen returns RESULT_OK; its onBackPressed override adds
        // show_discount when the user is not premium.
        assertEquals(Activity.RESULT_OK, shadowOf(plans).resultCode)

        val activity = open()
        // Feeding that result back under request code 1010 makes the card screen show the discount
        // sheet, and claiming the discount opens the advance plan.
        shadowOf(activity).callOnActivityResult(1010, Activity.RESULT_OK, shadowOf(plans).resultIntent)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<View>(R.id.btnClaim)!!.performClick()
        assertEquals("advance", shadowOf(activity).nextStartedActivity.getStringExtra("intent_value"))
    }

    @Test
    fun aPaidPurchaseStoresThePlan() {
        // paidForTest makes the purchase succeed; the finally block resets it so that later tests
        // see unpaid purchases.
        Billing.paidForTest = true
        try {
            val plans = Robolectric.buildActivity(com.v2.subscription.sub_tab.SubscriptionActivity::class.java,
                Intent(app, com.v2.subscription.sub_tab.SubscriptionActivity::class.java).putExtra("intent_value", "advance")).setup().get()
            plans.click(R.id.btnBuy)
            // A paid purchase finishes the plan screen and stores premium, with the product id
            // taken from intent_value.
            assertTrue(plans.isFinishing && SharedPref(app).isPremium && SharedPref(app).productID() == "advance")
        } finally {
            Billing.paidForTest = false
        }
    }
}
