/*
 * Collects the inputs for a story outline and starts OutlineActivity with one prompt string built
 * from them. The inputs are a topic, key points, four dropdown choices, a chapter count and,
 * optionally, text pulled from a chosen PDF or DOCX file. onCreateView inflates the layout and
 * runs init, which binds the views, wires the listeners and fills in defaults. Dropdown taps open
 * a bottom sheet whose pick comes back through onItemSelected, and the upload row opens the file
 * picker whose result fills pdfText. The generate button checks the daily quota in sharedPref,
 * then manageRedirection validates the fields and builds the prompt. The chapter field is shared
 * by the slider listener, onResume and the prompt, and a product ID containing "advance" decides
 * whether the slider can change it.
 */
package com.melneren.v2.fragment.aiStory

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.ai.app.lib_main_android_v2.R
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.storage.StorageMetadata
import com.melneren.v2.FirebaseStorageHelper
import com.melneren.v2.activity.OutlineActivity
import com.melneren.v2.fragment.BaseFrag
import com.melneren.v2.fragment.BtmSheetFrag
import com.melneren.v2.utilities.Utils
import com.v2.ads.AdUtils
import com.v2.analytics.AnalyticsHelper
import com.v2.subscription.sub_tab.SubscriptionActivity
import com.v2.utilities.CmnUtils
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as the click listener for every view wired in init, as the listener that receives
 * bottom-sheet picks, and as the storage callback, whose two upload methods are empty here.
 */
class StoryOutlineFrag : BaseFrag(), View.OnClickListener, BtmSheetFrag.OnItemSelectedListener,
    FirebaseStorageHelper.FirebaseStorageCallback {
    /**
     * Assigned in onCreateView just before init runs, and every findViewById in init reads it, so
     * init must never run before inflation.
     */
    private lateinit var view: View

    private lateinit var txtHeader: AppCompatTextView

    private lateinit var imgBackHeader: AppCompatImageView
    private lateinit var imgSliderPro: AppCompatImageView

    private lateinit var btnGenerate: AppCompatButton

    private lateinit var txtNoChapter: AppCompatTextView

    private lateinit var tilLanguageMenu: TextInputLayout
    private lateinit var tilAudienceMenu: TextInputLayout
    private lateinit var tilStyleMenu: TextInputLayout
    private lateinit var tilGenreMenu: TextInputLayout

    private lateinit var acSelectLanguage: AutoCompleteTextView
    private lateinit var acSelectAudience: AutoCompleteTextView
    private lateinit var acSelectStyle: AutoCompleteTextView
    private lateinit var acSelectGenre: AutoCompleteTextView

    /**
     * Filled from string-array resources in init and handed to the bottom sheets as lists. Each
     * array needs at least one entry, because setDefaultMenuValues reads index 0 of all four.
     */
    private lateinit var languageArray: Array<String>
    private lateinit var audienceArray: Array<String>
    private lateinit var styleArray: Array<String>
    private lateinit var genreArray: Array<String>

    /**
     * Given the first entry of each array by setDefaultMenuValues. onItemSelected updates only the
     * dropdown views, and manageRedirection reads those views, not these fields.
     */
    private var language = ""
    private var audience = ""
    private var genre = ""
    private var style = ""
    private var length = ""
    private lateinit var sliderCNumber: Slider
    private lateinit var rlTopic: RelativeLayout
    private lateinit var rlKeyPoint: RelativeLayout
    private lateinit var etTopic: TextInputEditText
    private lateinit var etKeyPoint: TextInputEditText
    /**
     * Stays 0 until init copies the slider's default of 4 into it. After that only a slider
     * release on an "advance" plan changes it. Its value goes into the prompt, and onResume uses
     * it to restore the slider.
     */
    private var chapter: Int = 0

    /**
     * Holds the text extracted from the chosen file, or an empty string when there is no file, the
     * file was removed or extraction returned nothing. manageRedirection puts it into the prompt
     * right after the key points.
     */
    var pdfText: String = ""

    private lateinit var llFileUpload: LinearLayoutCompat
    private lateinit var txtPdfSize: AppCompatTextView
    private lateinit var txtPdfName: AppCompatTextView
    private lateinit var imgClose: AppCompatImageView
    private lateinit var rlPdfCross: RelativeLayout
    private lateinit var llSlider: LinearLayoutCompat

    /**
     * Set after each accepted pick: "pdf" for the PDF MIME type and "doc" for every other type.
     */
    private var fileType = ""

    /**
     * The content resolver's type as a string. A null type becomes the text "null" through
     * Kotlin's nullable toString, so it matches neither extractor branch.
     */
    private var mimeType = ""

    private var fileName: String = ""

    /**
     * Created in init with both activity-result launchers; the fragment starts file picking by
     * calling selectPdfFile(this) on it.
     */
    lateinit var firebaseStorageHelper: FirebaseStorageHelper

    /**
     * Each of these is shown only while its dropdown reads "Other", and manageRedirection uses
     * that visibility to choose between the typed text and the dropdown text.
     */
    private lateinit var etOtherAudience: TextInputEditText
    private lateinit var etOtherStyle: TextInputEditText
    private lateinit var etOtherGenre: TextInputEditText

    private lateinit var txtNumber: AppCompatTextView

    /**
     * Must run after view holds the inflated layout. The arrays are loaded before
     * setDefaultMenuValues reads them, and the slider default is set before the plan check and the
     * listener are attached.
     */
    private fun init() {
        etOtherAudience = view.findViewById(R.id.etOtherAudience)
        etOtherStyle = view.findViewById(R.id.etOtherStyle)
        etOtherGenre = view.findViewById(R.id.etOtherGenre)
        txtNumber = view.findViewById(R.id.txtNumber)
        txtPdfSize = view.findViewById(R.id.txtPdfSize)
        txtPdfName = view.findViewById(R.id.txtPdfName)
        imgClose = view.findViewById(R.id.imgClose)
        rlPdfCross = view.findViewById(R.id.rlPdfCross)
        llFileUpload = view.findViewById(R.id.llFileUpload)
        imgBackHeader = view.findViewById(R.id.imgBackHeader)
        imgSliderPro = view.findViewById(R.id.imgSliderPro)
        btnGenerate = view.findViewById(R.id.btnGenerate)
        txtHeader = view.findViewById(R.id.txtHeader)
        sliderCNumber = view.findViewById(R.id.sliderCNumber)
        llSlider = view.findViewById(R.id.llSlider)
        txtNoChapter = view.findViewById(R.id.txtNoChapter)
        etTopic = view.findViewById(R.id.etTopic)
        etKeyPoint = view.findViewById(R.id.etKeyPoint)
        rlTopic = view.findViewById(R.id.rlTopic)
        rlKeyPoint = view.findViewById(R.id.rlKeyPoint)


        acSelectLanguage = view.findViewById(R.id.acSelectLanguage)
        tilLanguageMenu = view.findViewById(R.id.tilLanguageMenu)

        acSelectAudience = view.findViewById(R.id.acSelectAudience)
        tilAudienceMenu = view.findViewById(R.id.tilAudienceMenu)

        acSelectStyle = view.findViewById(R.id.acSelectStyle)
        tilStyleMenu = view.findViewById(R.id.tilStyleMenu)

        acSelectGenre = view.findViewById(R.id.acSelectGenre)
        tilGenreMenu = view.findViewById(R.id.tilGenreMenu)

        // The two launchers are property initializers that run when the fragment is constructed,
        // and init runs only later from onCreateView, so both already exist even though they are
        // declared further down.
        firebaseStorageHelper = FirebaseStorageHelper(
            mActivity,
            pdfSelectLauncher,
            permissionLauncher
        )

        imgClose.setOnClickListener(this)
        rlPdfCross.setOnClickListener(this)
        llFileUpload.setOnClickListener(this)
        imgBackHeader.setOnClickListener(this)
        imgSliderPro.setOnClickListener(this)
        acSelectLanguage.setOnClickListener(this)
        acSelectAudience.setOnClickListener(this)
        acSelectGenre.setOnClickListener(this)
        acSelectStyle.setOnClickListener(this)
        rlTopic.setOnClickListener(this)
        rlKeyPoint.setOnClickListener(this)
        btnGenerate.setOnClickListener(this)
        txtNoChapter.setOnClickListener(this)
        // These loads have to come before setDefaultMenuValues near the end of init, which indexes
        // each array.
        languageArray = resources.getStringArray(R.array.ai_create_section_language_list)
        audienceArray = resources.getStringArray(R.array.audience_list)
        genreArray = resources.getStringArray(R.array.genre_list)
        styleArray = resources.getStringArray(R.array.style_list)


        // Compares the app_name resource with one fixed title: an exact match gives "Story
        // Outline", and any other value gives "Novel Outline".
        txtHeader.text = if (getString(R.string.app_name) == "AI Story Writer") "Story Outline"
        else "Novel Outline"

        // Default of 4 chapters: the slider, the chapter field and the label all start at 4.
        sliderCNumber.value = 4f
        chapter = sliderCNumber.value.toInt()
        txtNumber.text = chapter.toString()

        // Plans are matched by the substring "advance" in the product ID. For those plans the pro
        // icon and the chapter label stop acting as upsell triggers, and the chapter slider shows.
        if (sharedPref.productID().contains("advance")) {
            // setOnClickListener marks a view clickable, so turning clickability off has to come
            // after the listeners were attached in init, or it would have no lasting effect.
            txtNoChapter.isClickable = false
            imgSliderPro.isClickable = false
            imgSliderPro.visibility = View.GONE
            llSlider.visibility = View.VISIBLE
        } else {
            // On other plans the pro icon stays visible and clickable, and llSlider keeps whatever
            // visibility the layout gives it.
            imgSliderPro.visibility = View.VISIBLE
        }

        // The label follows the slider value both when a touch starts and when it ends; nothing is
        // updated while the thumb is being dragged.
        sliderCNumber.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) = with(slider) {
                txtNumber.text = value.toInt().toString()
            }

            // Only on "advance" plans is the released value stored in chapter. On other plans,
            // dragging from 4 to 7 leaves the label showing 7 while chapter stays 4 and the
            // subscription screen opens with "advance". onResume then puts both the slider and the
            // label back to 4.
            override fun onStopTrackingTouch(slider: Slider) = with(slider) {
                AnalyticsHelper.getInstance().logEvent("event_app_slider_scrolled",null)
                txtNumber.text = value.toInt().toString()
                if (sharedPref.productID().contains("advance")){
                    chapter = value.toInt()
                    txtNumber.text = chapter.toString()
                } else {
                    Toast.makeText(activity, "Buy Advance Premium Plans to use these features", Toast.LENGTH_LONG).show()
                    closeKeyboard(mActivity,etTopic)
                    closeKeyboard(mActivity,etKeyPoint)
                    Utils.startActivityWithIntent(mActivity, SubscriptionActivity::class.java,"advance")
                }
            }
        })
        // Defaults are applied before the text watchers, so the preset dropdown text passes
        // through no listener here.
        setDefaultMenuValues()
        setDrawableVisibility()
    }
    /**
     * Called only from the generate branch, after the quota check passes. The checks run in order:
     * topic, genre, audience, then style. The first one that fails shows its warning and ends the
     * method without starting anything, and only when all pass is the intent built and launched.
     */
    private fun manageRedirection() {
        val audienceLayoutVisibility = etOtherAudience.visibility
        val genreLayoutVisibility = etOtherGenre.visibility
        val styleLayoutVisibility = etOtherStyle.visibility
        var etOtherAudienceText = etOtherAudience.text.toString()
        var etOtherGenreText = etOtherGenre.text.toString()
        var etOtherStyleText = etOtherStyle.text.toString()
        // The topic is trimmed first, so a topic of only spaces counts as empty. The end-side
        // warning icon it shows is cleared by the watcher from setDrawableVisibility once text is
        // typed.
        if (etTopic.text.toString().trim().length == 0) {
            etTopic.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_warning,
                0
            )
        } else if (genreLayoutVisibility == View.VISIBLE && etOtherGenreText.isBlank()) {
            Toast.makeText(
                mActivity,
                "Enter Genre",
                Toast.LENGTH_SHORT
            ).show()
        }
        else if (audienceLayoutVisibility == View.VISIBLE && etOtherAudienceText.isBlank()) {
            Toast.makeText(
                mActivity,
                "Enter Audience",
                Toast.LENGTH_SHORT
            ).show()
        }
        else if (styleLayoutVisibility == View.VISIBLE && etOtherStyleText.isBlank()) {
            Toast.makeText(
                mActivity, "Enter Style", Toast.LENGTH_SHORT
            ).show()
        } else {
            // The event name comes from the lowercased dropdown text. For example, "English (US)"
            // becomes "english (us)", then "english_(us)", then "english__us)", and finally
            // "english__us".
            AnalyticsHelper.getInstance().logEvent("event_app_select_language_" +acSelectLanguage.text.toString().lowercase(Locale.ROOT)
                .replace(" ","_").replace("(","_").replace(")",""),null)
            // For audience only spaces are replaced, so "Young Adult" is logged as
            // "event_app_select_audience_young_adult".
            AnalyticsHelper.getInstance().logEvent("event_app_select_audience_" +acSelectAudience.text.toString().lowercase(Locale.ROOT)
                .replace(" ","_"),null)
            // For genre, slashes are dropped after spaces become underscores, so "Sci/Fi" is
            // logged as "event_app_select_genre_scifi". Style likewise drops hyphens, so
            // "Light-hearted" becomes "lighthearted".
            AnalyticsHelper.getInstance().logEvent("event_app_select_genre_" +acSelectGenre.text.toString().lowercase(Locale.ROOT)
                .replace(" ","_").replace("/",""),null)
            AnalyticsHelper.getInstance().logEvent("event_app_select_style_" +acSelectStyle.text.toString().lowercase(Locale.ROOT)
                .replace(" ","_").replace("-",""),null)
            // Without a custom value, the dropdown selection is used
            if (genreLayoutVisibility != View.VISIBLE) etOtherGenreText = acSelectGenre.text.toString()
            // Audience and style fall back to their dropdown text the same way as genre does on
            // the line above.
            if (audienceLayoutVisibility != View.VISIBLE) etOtherAudienceText = acSelectAudience.text.toString()
            if (styleLayoutVisibility != View.VISIBLE) etOtherStyleText = acSelectStyle.text.toString()
            // Create an Intent to start the OutlineActivity
            val intent = Intent(mActivity, OutlineActivity::class.java).apply {
                // These are Editable values that the string template turns into text. The local
                // language shadows the field of the same name inside this block.
                val topic = etTopic.text
                val keyPoint = etKeyPoint.text
                val language = acSelectLanguage.text
                // Building the final prompt text
                val textToSend = "generate a story outline on $topic & key points are $keyPoint " +
                        "$pdfText & genre is $etOtherGenreText & style is $etOtherStyleText & length is $length" +
                        " & chapters are $chapter & audience is $etOtherAudienceText" +
                        " & describe settings, & add key events and add character involved & keep the language $language" +
                        " & don't add pointers or highlighters, just add next line, that's it & make sure it's a unique short story outline with different characters, names, and a fresh introduction each time. Avoid repeating previous story elements, and use creative, random names for the characters."
                // Put extra data into the intent for the next activity
                putExtra("prompt", textToSend)
                // Besides the prompt, the next screen receives fixed contentType and header values
                // and plain-string copies of the topic and language.
                putExtra("contentType", "chapter_outline")
                putExtra("header", "Your Ebook")
                putExtra("topic", etTopic.text.toString())
                putExtra("language", acSelectLanguage.text.toString())
            }

            // Launched from the fragment, and the host activity is not finished, so the form keeps
            // its inputs when the user comes back.
            startActivity(intent)
        }
    }

    /**
     * Dispatches on view id. Only the views given this listener in init can arrive here, and each
     * of them has its own branch.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.rlTopic -> openKeyBoard(etTopic)
            // This branch and the pro-icon branch do the same thing: hide the keyboard for both
            // text fields, show the upsell toast and open the subscription screen with "advance".
            R.id.txtNoChapter -> {
                AnalyticsHelper.getInstance().logEvent("event_app_slider_text_pressed",null)
                closeKeyboard(mActivity,etTopic)
                closeKeyboard(mActivity,etKeyPoint)
                Toast.makeText(mActivity, "Buy Advance Premium Plans to use these features", Toast.LENGTH_LONG).show()
                Utils.startActivityWithIntent(mActivity, SubscriptionActivity::class.java, "advance")
            }
            R.id.imgSliderPro -> {
                AnalyticsHelper.getInstance().logEvent("event_app_slider_icon_pressed",null)
                closeKeyboard(mActivity,etTopic)
                closeKeyboard(mActivity,etKeyPoint)
                Toast.makeText(mActivity, "Buy Advance Premium Plans to use these features", Toast.LENGTH_LONG).show()
                Utils.startActivityWithIntent(mActivity, SubscriptionActivity::class.java, "advance")
            }

            // Starts the picker through the helper, which was given both launchers in init; a
            // successful pick is handled in pdfSelectLauncher.
            R.id.llFileUpload -> {
                AnalyticsHelper.getInstance().logEvent("event_app_pdf_upload_pressed",null)
                firebaseStorageHelper.selectPdfFile(this)
            }

            // Removing the file clears the extracted text, keeps the typed key points, then
            // restores the upload row.
            R.id.imgClose -> {
                pdfText = ""
                rlPdfCross.visibility = View.GONE
                llFileUpload.visibility = View.VISIBLE
            }

            // Shows an interstitial through AdUtils and then finishes the host activity.
            R.id.imgBackHeader -> {
                AdUtils.showInterstitialAd(mActivity)
                mActivity.finish()
            }
            R.id.rlKeyPoint -> openKeyBoard(etKeyPoint)
            // Each tap builds a new sheet from the array and a tag. The tag must match one of the
            // branch names in onItemSelected, or the pick is ignored.
            R.id.acSelectLanguage -> {
                val listBottomSheetFragment =
                    BtmSheetFrag(languageArray.toList(), "language").apply {
                        setListener(this@StoryOutlineFrag)
                    }
                listBottomSheetFragment.show(parentFragmentManager, "MyBottomSheetFragment")
            }

            R.id.acSelectStyle -> {
                val listBottomSheetFragment =
                    BtmSheetFrag(styleArray.toList(), "style").apply {
                        setListener(this@StoryOutlineFrag)
                    }
                listBottomSheetFragment.show(parentFragmentManager, "MyBottomSheetFragment")
            }

            R.id.acSelectGenre -> {
                val listBottomSheetFragment =
                    BtmSheetFrag(genreArray.toList(), "genre").apply {
                        setListener(this@StoryOutlineFrag)
                    }
                listBottomSheetFragment.show(parentFragmentManager, "MyBottomSheetFragment")
            }

            R.id.acSelectAudience -> {
                val listBottomSheetFragment =
                    BtmSheetFrag(audienceArray.toList(), "audience").apply {
                        setListener(this@StoryOutlineFrag)
                    }
                listBottomSheetFragment.show(parentFragmentManager, "MyBottomSheetFragment")
            }
            R.id.btnGenerate -> {
                AnalyticsHelper.getInstance().logEvent("event_app_btn_gen_pressed",null)
                // Remaining uses are the limit minus the used count. With a limit of 3 and 3 used,
                // that is 0, which blocks; with 2 used it is 1, which goes on to
                // manageRedirection. Blocked users without premium are sent to subscriptions with
                // "basic", while premium users only see a toast.
                if (sharedPref.dailyCountLimit() - sharedPref.dailyUsedCount() <= 0) {
                    AnalyticsHelper.getInstance().logEvent(
                        "event_app_count_exhaust",null)
                    if (!sharedPref.isPremium()) {
                        Toast.makeText(
                            mActivity, "Your Daily Count Expired. Buy Premium to Continue", Toast.LENGTH_SHORT
                        ).show()
                        closeKeyboard(mActivity,etTopic)
                        closeKeyboard(mActivity,etKeyPoint)
                        Utils.startActivityWithIntent(mActivity, SubscriptionActivity::class.java, "basic")
                    } else {
                        Toast.makeText(
                            mActivity, "Your Daily Count Expired. Please Comeback tomorrow!", Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    manageRedirection()
                }
            }
        }
    }

    /**
     * Logs the screen event, then inflates the layout without attaching it. view is assigned
     * before init because init reads it.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AnalyticsHelper.getInstance().logEvent("event_app_outline_shown",null)
        view = inflater.inflate(R.layout.fragment_story_outline, container, false)
        init()
        return view
    }

    /**
     * dropDownName is the tag passed when the sheet was opened. Each branch sets the picked text
     * and the dropdown text colour. Genre, style and audience also show their custom field for
     * "Other" and hide it for any other pick, while language has no custom field.
     */
    override fun onItemSelected(item: String, dropDownName: String) {
        when (dropDownName) {
            "language" -> acSelectLanguage.apply {
                setTextColor(
                    ContextCompat.getColor(
                        mActivity, R.color.ebook_frag_hint_color_dropdown
                    )
                )
                setText(item)
            }

            "genre" -> {
                // The comparison is exact and case-sensitive, so only the string "Other" reveals
                // the field.
                if (item == "Other") {
                    etOtherGenre.visibility = View.VISIBLE
                } else {
                    etOtherGenre.visibility = View.GONE
                }
                acSelectGenre.apply {
                    setTextColor(
                        ContextCompat.getColor(
                            mActivity, R.color.ebook_frag_hint_color_dropdown
                        )
                    )
                    setText(item)
                }
            }

            "style" -> {
                if (item == "Other"){
                    etOtherStyle.visibility = View.VISIBLE
                } else {
                    etOtherStyle.visibility = View.GONE
                }
                acSelectStyle.apply {
                    setTextColor(
                        ContextCompat.getColor(
                            mActivity, R.color.ebook_frag_hint_color_dropdown
                        )
                    )
                    setText(item)
                }
            }

            "audience" -> {
                if (item == "Other") {
                    etOtherAudience.visibility = View.VISIBLE
                } else {
                    etOtherAudience.visibility = View.GONE
                }
                acSelectAudience.apply {
                    setTextColor(
                        ContextCompat.getColor(
                            mActivity, R.color.ebook_frag_hint_color_dropdown
                        )
                    )
                    setText(item)
                }
            }

            else -> {}
        }
    }
    /**
     * with(languageArray) makes this[0] the first language. Every dropdown and its field start at
     * index 0 of their own array, and all four hints are blanked.
     */
    private fun setDefaultMenuValues() = with(languageArray) {
        language = this[0]
        acSelectLanguage.setText(this[0])
        tilLanguageMenu.hint = ""
        audience = audienceArray[0]
        acSelectAudience.setText(audienceArray[0])
        tilAudienceMenu.hint = ""
        genre = genreArray[0]
        acSelectGenre.setText(genreArray[0])
        tilGenreMenu.hint = ""
        style = styleArray[0]
        acSelectStyle.setText(styleArray[0])
        tilStyleMenu.hint = ""
    }

    /**
     * Both upload callbacks are empty, so this screen does nothing on an upload result.
     */
    override fun onUploadSuccess(downloadUrl: String, metadata: StorageMetadata) {}

    override fun onUploadFailure(exception: Exception) {}
    /**
     * Both fields start with no compound drawables. Each watcher removes the drawables once the
     * text is non-empty, but none is ever added back here; only the empty-topic check in
     * manageRedirection shows the warning.
     */
    private fun setDrawableVisibility() = with(etTopic) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: android.text.Editable) {
                with(etTopic) {
                    if (s.isNotEmpty()) {
                        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        etKeyPoint.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        etKeyPoint.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: android.text.Editable) {
                with(etKeyPoint) {
                    if (s.isNotEmpty()) {
                        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Registered as a property initializer, so it runs at construction; the Activity Result API
     * requires registration before the fragment is created. Only a RESULT_OK result that carries a
     * data Uri is handled, and a cancelled pick changes nothing.
     */
    private val pdfSelectLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data
            uri?.let { fileUri ->
                val fileSizeInMB =
                    Utils.getFileSizeFromUri(mActivity, fileUri)
                // The limit test is strict, so a size reported as exactly 50 is accepted and 51 is
                // rejected. A rejected file leaves pdfText and the upload row unchanged.
                if (fileSizeInMB > 50) {
                    Toast.makeText(
                        mActivity, "File size should be less than 50MB", Toast.LENGTH_SHORT
                    ).show()
                } else {
                    fileName = Utils.getFileNameFromUri(
                        mActivity, fileUri
                    )!!
                    mimeType = mActivity.contentResolver.getType(uri).toString()
                    // The loader is shown before the type check, and each extractor's
                    // onPostExecute dismisses it.
                    CmnUtils.showOutlineLoader(mActivity)
                    if (mimeType == "application/pdf") {
                        lifecycleScope.launch(Dispatchers.IO) {
                            withContext(Dispatchers.Main) {
                                val extractor: ExtractPdfText =
                                    object : ExtractPdfText(mActivity) {
                                        // An empty result clears pdfText and opens an error
                                        // dialog; any other result is stored in pdfText for the
                                        // next prompt.
                                        override fun onPostExecute(result: String) {
                                            CmnUtils.removeOutlineDialog()
                                            if (result.isEmpty()) {
                                                pdfText = ""
                                                AlertDialog.Builder(mActivity)
                                                    .setTitle("Error")
                                                    .setMessage(
                                                        "Something went wrong!\n\n1. Please try again."
                                                                + "\n\n2. or check your file to see that its matches your requirements. (minimum characters "
                                                                + "need to proceed further are more than 500)."
                                                    )
                                                    .setCancelable(true)
                                                    .setOnCancelListener { _ -> CmnUtils.removeOutlineDialog() }
                                                    .setPositiveButton(
                                                        "Choose another File"
                                                    ) { dialog: DialogInterface, _: Int ->
                                                        dialog.cancel(); CmnUtils.removeOutlineDialog()
                                                        // Opens the picker again through the helper, so the
                                                        // next pick comes back into this same launcher.
                                                        firebaseStorageHelper.selectPdfFile(this@StoryOutlineFrag)
                                                    }
                                                    .show()
                                            } else {
                                                pdfText = result
                                            }
                                        }
                                    }
                                // folderName is set on the extractor before execute is called.
                                extractor.folderName = "com.melneren.v2"
                                extractor
                                    .execute(
                                        Uri.fromFile(
                                            File(
                                                uri.path
                                            )
                                        ).toString()
                                    )
                            }
                        }
                    } else if (mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document") {
                        // This is the DOCX MIME type. Its extractor receives a second argument,
                        // "extracting", along with the file Uri string.
                        lifecycleScope.launch(Dispatchers.IO){
                            withContext(Dispatchers.Main) {
                                val extractor: ExtractDocText =
                                    object : ExtractDocText(mActivity) {
                                        override fun onPostExecute(result: String) {
                                            CmnUtils.removeOutlineDialog()
                                            if (result.isEmpty()) {
                                                pdfText = ""
                                                AlertDialog.Builder(mActivity)
                                                    .setTitle("Error")
                                                    .setMessage("Something went wrong!\n\n1. Please try again." + "\n\n2. or check your file to see that its matches your requirements. (minimum characters " + "need to proceed further are more than 500).")
                                                    .setCancelable(true)
                                                    .setOnCancelListener { _ -> CmnUtils.removeOutlineDialog() }
                                                    .setPositiveButton(
                                                        "Choose another File"
                                                    ) { dialog: DialogInterface, _: Int ->
                                                        dialog.cancel(); CmnUtils.removeOutlineDialog()
                                                        firebaseStorageHelper.selectPdfFile(this@StoryOutlineFrag)
                                                    }.show()
                                            } else {
                                                pdfText = result
                                            }
                                        }
                                    }
                                extractor.execute(
                                    Uri.fromFile(
                                        File(
                                            uri.path
                                        )
                                    ).toString(), "extracting"
                                )
                            }
                        }
                    }
                    // Any MIME type other than PDF, including ones that had no extractor above, is
                    // recorded as "doc".
                    fileType = if (mimeType == "application/pdf") {
                        "pdf"
                    } else {
                        "doc"
                    }
                    // These updates run as soon as extraction has been started, not when it
                    // finishes. The file name and size therefore show while the loader is up, and
                    // they stay shown even if extraction later returns nothing.
                    with(txtPdfSize) {
                        text = "$fileSizeInMB MB"
                    }
                    with(txtPdfName) {
                        text = fileName
                    }
                    llFileUpload.visibility = View.GONE
                    rlPdfCross.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * When the permission is granted, file selection starts again through the helper; when it is
     * denied, only a toast is shown.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            firebaseStorageHelper.selectPdfFile(this)
        } else Toast.makeText(
            activity, "Please enable the permissions", Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Each return to the screen resets the slider and its label to the chapter field, the count
     * that the prompt sends.
     */
    override fun onResume() {
        // onResume always follows onCreateView, so init has already bound the slider and the label
        // before they are used here.
        sliderCNumber.value = chapter.toFloat()
        txtNumber.text = sliderCNumber.value.toInt().toString()
        super.onResume()
    }

}
