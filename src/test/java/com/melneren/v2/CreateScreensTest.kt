/*
 * Robolectric tests of AICreateActivity, which hosts three create screens chosen by the SCREEN
 * extra: academic, story and story outline. Most tests type a topic, tap Generate through
 * generate() and inspect the intent started for OutlineActivity, chiefly the prompt text and its
 * extras. Other tests check what blocks Generate (an empty topic, the plan or the daily count),
 * the dropdown bottom sheets, and how picked PDF and DOCX files feed their text into the prompt.
 * Helpers measure and lay out the RecyclerViews and the slider by hand, because a RecyclerView
 * creates no view holders and a slider has no track width until laid out.
 */
package com.melneren.v2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ai.app.lib_main_android_v2.R
import com.google.android.material.slider.Slider
import com.itextpdf.text.Document
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.PdfWriter
import com.melneren.v2.activity.AICreateActivity
import com.melneren.v2.activity.DashboardActivity
import com.melneren.v2.activity.OutlineActivity
import com.melneren.v2.fragment.BtmSheetFrag
import com.v2.sharedPref.SharedPref

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class CreateScreensTest : ScreenTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The academic screen uses its own button and text field, while story and story outline share
     * btnGenerate and etTopic.
     */
    private val generateIds = mapOf(AICreateActivity.ACADEMIC to R.id.rlGenerationBtn, AICreateActivity.STORY to R.id.btnGenerate,
        AICreateActivity.STORY_OUTLINE to R.id.btnGenerate)
    private val topicIds = mapOf(AICreateActivity.ACADEMIC to R.id.etText, AICreateActivity.STORY to R.id.etTopic,
        AICreateActivity.STORY_OUTLINE to R.id.etTopic)

    private fun open(screen: String) = Robolectric.buildActivity(AICreateActivity::class.java,
        Intent(app, AICreateActivity::class.java).putExtra(AICreateActivity.SCREEN, screen)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Types the topic, taps Generate and gives the screen started, or null. */
    private fun generate(activity: AICreateActivity, screen: String, topic: String = "Deep sea vents"): Intent? {
        activity.findViewById<TextView>(topicIds.getValue(screen)).text = topic
        activity.findViewById<View>(generateIds.getValue(screen)).performClick()
        // nextStartedActivity takes the next started intent off the queue, or gives null when
        // Generate started nothing.
        return shadowOf(activity).nextStartedActivity
    }

    private fun choose(activity: AICreateActivity, dropdown: Int, item: String) {
        activity.findViewById<View>(dropdown).performClick()
        // Idling lets the bottom sheet fragment be added before it is looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("MyBottomSheetFragment") as BtmSheetFrag
        val list = sheet.requireView() as ListView
        // Clicks the row whose adapter item equals the wanted text; first() throws if no row
        // matches.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == item }, 0)
        // Idling again runs any work that the selection posted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun pick(activity: AICreateActivity, file: File) {
        activity.findViewById<View>(R.id.llFileUpload).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Answers the picker with RESULT_OK and a URI for the file.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(PickedFiles.uriOf(file)))
    }

    /** The create screen's pdfText: each of the three fragments has one. */
    private fun pdfText(activity: AICreateActivity) = activity.supportFragmentManager.fragments.first()
        .let { it.javaClass.getMethod("getPdfText").invoke(it) as String }

    /**
     * The file name carries the text length, so texts of different lengths get separate files.
     */
    private fun pdf(text: String) = File(app.cacheDir, "notes${text.length}.pdf").also { file ->
        Document().apply { PdfWriter.getInstance(this, FileOutputStream(file)); open(); add(Paragraph(text)); close() }
    }

    /**
     * Builds a zip holding only word/document.xml, with one paragraph and one run. The text is
     * inserted raw, so &amp; stays encoded in the XML, and the test expects the decoded &.
     */
    private fun docx(text: String) = File(app.cacheDir, "notes${text.length}.docx").also { file ->
        ZipOutputStream(FileOutputStream(file)).use {
            it.putNextEntry(ZipEntry("word/document.xml"))
            it.write("<w:document><w:body><w:p><w:r><w:t>$text</w:t></w:r></w:p></w:body></w:document>".toByteArray())
        }
    }

    @Test
    fun dashboardButtonsOpenTheCreateScreensWithTheTopic() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        for ((button, screen) in listOf(R.id.btnAcademic to AICreateActivity.ACADEMIC, R.id.btnStory to AICreateActivity.STORY)) {
            // The dashboard topic is carried into the create screen's topic field, and the static
            // selectedTopic is empty afterwards.
            dashboard.findViewById<TextView>(R.id.etTopic).text = "Volcanoes"
            dashboard.findViewById<View>(button).performClick()
            val intent = shadowOf(dashboard).nextStartedActivity
            assertEquals(screen, intent.getStringExtra(AICreateActivity.SCREEN))
            val create = Robolectric.buildActivity(AICreateActivity::class.java, intent).setup().get()
            assertEquals("Volcanoes", create.text(topicIds.getValue(screen)))
            assertEquals("", AICreateActivity.selectedTopic)
        }
        // The story outline button opens the same activity, shown with the Novel Outline header.
        dashboard.findViewById<View>(R.id.btnStoryOutline).performClick()
        val outline = Robolectric.buildActivity(AICreateActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
        assertEquals("Novel Outline", outline.text(R.id.txtHeader))
    }

    @Test
    fun generateStartsOutlineWithTheBuiltPrompt() {
        // For each screen, the expected contentType, header and length_type extras; the outline
        // screen sends no length_type.
        val expected = mapOf(
            AICreateActivity.ACADEMIC to listOf("short_academic", "Your Academic", "Short"),
            AICreateActivity.STORY to listOf("short_story_frag", "Your Ebook", "Short"),
            AICreateActivity.STORY_OUTLINE to listOf("chapter_outline", "Your Ebook", null)
        )
        for ((screen, extras) in expected) {
            val intent = generate(open(screen), screen)!!
            assertEquals(OutlineActivity::class.java.name, intent.component!!.className)
            // With no language chosen, both the prompt and the extras use English.
            assertTrue(intent.getStringExtra("prompt")!!.contains("on Deep sea vents"))
            assertTrue(intent.getStringExtra("prompt")!!.contains("keep the language English"))
            assertEquals(extras, listOf("contentType", "header", "length_type").map { intent.getStringExtra(it) })
            assertEquals("Deep sea vents", intent.getStringExtra("topic"))
            assertEquals("English", intent.getStringExtra("language"))
        }
    }

    @Test
    fun anEmptyTopicShowsTheWarningAndStartsNothing() {
        // Empty and blank topics alike start nothing and set an end drawable on the topic field,
        // which is index 2 of compoundDrawablesRelative.
        for ((screen, topic) in listOf(AICreateActivity.ACADEMIC to "", AICreateActivity.STORY to "   ", AICreateActivity.STORY_OUTLINE to " ")) {
            val activity = open(screen)
            assertNull(generate(activity, screen, topic))
            assertNotNull(activity.findViewById<TextView>(topicIds.getValue(screen)).compoundDrawablesRelative[2])
        }
    }

    @Test
    fun dropdownSheetsSetTheirFields() {
        val story = open(AICreateActivity.STORY)
        choose(story, R.id.acSelectLanguage, "Spanish")
        // Choosing Other shows a genre field that must be filled: left empty, Generate shows Enter
        // Genre and starts nothing.
        choose(story, R.id.acSelectGenre, "Other")
        assertEquals(View.VISIBLE, story.findViewById<View>(R.id.etOtherGenre).visibility)
        assertNull(generate(story, AICreateActivity.STORY))
        assertEquals("Enter Genre", ShadowToast.getTextOfLatestToast())
        story.findViewById<TextView>(R.id.etOtherGenre).text = "Space opera"
        val prompt = generate(story, AICreateActivity.STORY)!!.getStringExtra("prompt")!!
        // The typed genre and the chosen language both reach the prompt.
        assertTrue(prompt.contains("Genre to be Space opera") && prompt.contains("keep the language Spanish"))

        val academic = open(AICreateActivity.ACADEMIC)
        // By default the academic prompt asks for 6 APA references.
        assertTrue(generate(academic, AICreateActivity.ACADEMIC)!!.getStringExtra("prompt")!!.contains("create 6 reference list using APA"))
        // Laying out the RecyclerView creates its view holders; until then
        // findViewHolderForAdapterPosition returns null.
        val headings = academic.findViewById<RecyclerView>(R.id.rvOutline).apply { layout(0, 0, 1000, 1000) }
        headings.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Tapping the heading at position 1 switches the prompt to the standard writing structure.
        assertTrue(generate(academic, AICreateActivity.ACADEMIC)!!.getStringExtra("prompt")!!.contains("keep the standard writing structure"))
        choose(academic, R.id.acSelectCitation, "No Citation")
        // No Citation removes the reference list request.
        assertFalse(generate(academic, AICreateActivity.ACADEMIC)!!.getStringExtra("prompt")!!.contains("reference list"))
    }

    private fun tapLength(activity: AICreateActivity, position: Int) {
        val lengths = activity.findViewById<RecyclerView>(R.id.rvStoryLength)
        // Measuring and laying out make the length RecyclerView create holders, so that one can be
        // tapped.
        lengths.measure(0, 0)
        lengths.layout(0, 0, 1000, 200)
        lengths.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun lengthAndCountNeedTheAdvancePlan() {
        for (screen in listOf(AICreateActivity.ACADEMIC, AICreateActivity.STORY)) {
            val activity = open(screen)
            // On a free plan, tapping length 1 opens the sub_tab plan screen for advance, and the
            // length sent stays Short.
            tapLength(activity, 1)
            val subscription = shadowOf(activity).nextStartedActivity
            assertEquals(com.v2.subscription.sub_tab.SubscriptionActivity::class.java.name, subscription.component!!.className)
            assertEquals("advance", subscription.getStringExtra("intent_value"))
            assertEquals("Short", generate(activity, screen)!!.getStringExtra("length_type"))
        }
        val outline = open(AICreateActivity.STORY_OUTLINE)
        // The outline screen keeps its chapter slider behind the same advance plan.
        outline.findViewById<View>(R.id.imgSliderPro).performClick()
        assertEquals("advance", shadowOf(outline).nextStartedActivity.getStringExtra("intent_value"))

        SharedPref(app).setPremium("advance")
        val academic = open(AICreateActivity.ACADEMIC)
        // With advance, position 2 selects Long, the button reads Write for me, and the create
        // screen finishes after starting Outline.
        tapLength(academic, 2)
        assertEquals("Write for me", academic.text(R.id.rlGenerationBtn))
        val intent = generate(academic, AICreateActivity.ACADEMIC)!!
        assertEquals("Long", intent.getStringExtra("length_type"))
        assertTrue(intent.getStringExtra("prompt")!!.contains("keep length Long"))
        assertTrue(academic.isFinishing)
    }

    @Test
    fun advanceUsersSendTheChapterCountThatTheSliderShows() {
        SharedPref(app).setPremium("advance")
        for (screen in listOf(AICreateActivity.STORY, AICreateActivity.STORY_OUTLINE)) {
            // The controller is kept so that the activity can be paused and resumed before the
            // count is read.
            val controller = Robolectric.buildActivity(AICreateActivity::class.java,
                Intent(app, AICreateActivity::class.java).putExtra(AICreateActivity.SCREEN, screen)).setup()
            val activity = controller.get()
            // The story screen has length 1 chosen before the slider check, while the outline
            // screen is checked as it opens.
            if (screen == AICreateActivity.STORY) tapLength(activity, 1)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llSlider).visibility)
            val slider = activity.findViewById<Slider>(R.id.sliderCNumber)
            // An exact width of 1000 gives the slider a track; pressing and releasing at x=999
            // moves it to the end of the track, which the test expects to show as 10.
            slider.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0)
            slider.layout(0, 0, 1000, slider.measuredHeight)
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 999f, slider.measuredHeight / 2f, 0))
            }
            controller.pause().resume()
            assertEquals("10", activity.text(R.id.txtNumber))
            // The count reaches the prompt as "chapters are 10".
            assertTrue(generate(activity, screen)!!.getStringExtra("prompt")!!.contains("chapters are 10 "))
        }
    }

    @Test
    fun theDailyCountGatesGenerate() {
        val pref = SharedPref(app)
        // Five uses reach the default daily limit of 5 in SharedPref.
        repeat(5) { pref.addDailyUsedCount() }
        val free = open(AICreateActivity.STORY)
        // For a free user, the only intent Generate starts is the basic plan screen, and nothing
        // follows it.
        val subscription = generate(free, AICreateActivity.STORY)!!
        assertEquals("basic", subscription.getStringExtra("intent_value"))
        assertNull(shadowOf(free).nextStartedActivity)

        pref.setPremium("basic")
        val premium = open(AICreateActivity.ACADEMIC)
        assertNull(generate(premium, AICreateActivity.ACADEMIC))
        // A premium user at the limit gets a toast instead.
        assertEquals("Your Daily Count Expired. Please Comeback tomorrow!", ShadowToast.getTextOfLatestToast())

        // Storing an older day makes dailyUsedCount return 0, because it counts uses only when the
        // stored day is today, so Generate works again.
        app.getSharedPreferences("app_pref", Context.MODE_PRIVATE).edit().putString("daily_used_day", "2000-01-01").commit()
        assertEquals(OutlineActivity::class.java.name, generate(premium, AICreateActivity.ACADEMIC)!!.component!!.className)
    }

    @Test
    fun pickedPdfAndDocxPutTheirTextInThePrompt() {
        // 36 characters repeated 20 times gives 720, above the 500 named in the outline screen's
        // refusal.
        val long = "Hydrothermal vents host tube worms. ".repeat(20)
        // Each case holds the screen, the picked file and the text expected in the prompt. The
        // DOCX entity must arrive decoded, the third case spans a repeat boundary, and the fourth
        // checks that the tail after 720 characters still arrives.
        val cases = listOf(
            Triple(AICreateActivity.ACADEMIC, pdf("Hydrothermal vents host tube worms."), "Hydrothermal vents host tube worms."),
            Triple(AICreateActivity.STORY, docx("Black smokers &amp; chimneys"), "Black smokers & chimneys"),
            Triple(AICreateActivity.STORY_OUTLINE, pdf(long), "tube worms. Hydrothermal"),
            Triple(AICreateActivity.STORY_OUTLINE, docx(long + "Vent crabs."), "Vent crabs.")
        )
        for ((screen, file, text) in cases) {
            val activity = open(screen)
            pick(activity, file)
            assertEquals(file.name, activity.text(R.id.txtPdfName))
            // The fragment's pdfText fills only later, so it is polled through idleUntil before
            // Generate is tapped.
            idleUntil { pdfText(activity).isNotEmpty() }
            // The extracted text serves as the failure message.
            assertTrue(pdfText(activity), generate(activity, screen)!!.getStringExtra("prompt")!!.contains(text))
        }
    }

    @Test
    fun closingAFileDropsItsTextAndKeepsTheTypedKeyPoints() {
        val file = pdf("Hydrothermal vents host tube worms. ".repeat(20))
        for (screen in generateIds.keys) {
            val activity = open(screen)
            // Key points typed before picking must survive closing the file, while the file's text
            // must leave the prompt.
            activity.findViewById<TextView>(R.id.etKeyPoint).text = "Bring a torch"
            pick(activity, file)
            idleUntil { pdfText(activity).isNotEmpty() }
            activity.findViewById<View>(R.id.imgClose).performClick()
            val prompt = generate(activity, screen)!!.getStringExtra("prompt")!!
            assertTrue(prompt.contains("Bring a torch"))
            assertFalse(prompt.contains("tube worms"))
        }
    }

    @Test
    fun aShortFileIsRefusedByTheOutlineScreen() {
        val activity = open(AICreateActivity.STORY_OUTLINE)
        pick(activity, pdf("Too short to build on."))
        // A 22-character PDF is refused with an AlertDialog whose message asks for more than 500.
        idleUntil { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.contains("more than 500"))
    }

    @Test
    fun aFileOver50MbIsRefusedAndTheCloseIconClearsAFile() {
        val activity = open(AICreateActivity.STORY)
        val big = File(app.cacheDir, "big.pdf")
        // setLength makes a 51 MB file (53,477,376 bytes) without writing any data, just over the
        // 50 MB limit.
        RandomAccessFile(big, "rw").use { it.setLength(51L * 1024 * 1024) }
        pick(activity, big)
        assertEquals("File size should be less than 50MB", ShadowToast.getTextOfLatestToast())
        // A refused file leaves the close control hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlPdfCross).visibility)

        pick(activity, docx("Abyssal plains"))
        // The story screen's fragment is StoryFrag, and its pdfText fills once the DOCX has been
        // read.
        idleUntil { (activity.supportFragmentManager.fragments.first() as com.melneren.v2.fragment.aiStory.StoryFrag).pdfText.isNotEmpty() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlPdfCross).visibility)
        activity.findViewById<View>(R.id.imgClose).performClick()
        // Closing brings back the upload control and drops the file's text from the prompt.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llFileUpload).visibility)
        assertFalse(generate(activity, AICreateActivity.STORY)!!.getStringExtra("prompt")!!.contains("Abyssal"))
    }

    @Test
    fun backFinishes() {
        for (screen in generateIds.keys) {
            val activity = open(screen)
            // The header back icon finishes each of the three screens.
            activity.findViewById<View>(R.id.imgBackHeader).performClick()
            assertTrue(activity.isFinishing)
        }
    }
}
