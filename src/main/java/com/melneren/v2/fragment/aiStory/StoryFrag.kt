/*
 * Collects story settings and turns them into a text prompt that it sends to OutlineActivity. The
 * settings are a topic, key points, text from an optional uploaded PDF or DOCX, language,
 * audience, genre, style, a length tier and a chapter count. onCreateView inflates the layout and
 * calls init, which looks up every view, wires listeners and sets defaults. Dropdown choices come
 * back from BtmSheetFrag through onItemSelected, and the length list and chapter slider update
 * lengthType, length and chapter. Non-Short lengths and chapter changes are only applied when the
 * product ID contains "advance". The generate button checks the daily count before
 * manageRedirection validates the inputs and builds the prompt.
 */
package com.melneren.v2.fragment.aiStory

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ai.app.lib_main_android_v2.R
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.storage.StorageMetadata
import com.melneren.v2.FirebaseStorageHelper
import com.melneren.v2.activity.AICreateActivity
import com.melneren.v2.activity.OutlineActivity
import com.melneren.v2.adapter.StoryLengthAdapter
import com.melneren.v2.fragment.BaseFrag
import com.melneren.v2.fragment.BtmSheetFrag
import com.melneren.v2.utilities.Utils
import com.v2.ads.AdUtils
import com.v2.analytics.AnalyticsHelper
import com.v2.listener.RecyclerViewClickListener
import com.v2.subscription.sub_tab.SubscriptionActivity
import com.v2.utilities.CmnUtils

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StoryFrag : BaseFrag(), View.OnClickListener, BtmSheetFrag.OnItemSelectedListener,
    FirebaseStorageHelper.FirebaseStorageCallback {
    private lateinit var storyLengthAdapter: StoryLengthAdapter
    private lateinit var btnGenerate: AppCompatButton
    private lateinit var rlTopic: RelativeLayout
    private lateinit var rlKeyPoint: RelativeLayout
    private lateinit var imgBackHeader: AppCompatImageView
    private lateinit var imgClose: AppCompatImageView
    private lateinit var imgSliderPro: AppCompatImageView
    private lateinit var llFileUpload: LinearLayoutCompat
    private lateinit var rlPdfCross: RelativeLayout
    private lateinit var llSlider: LinearLayoutCompat
    private lateinit var etOtherAudience: TextInputEditText
    private lateinit var etOtherStyle: TextInputEditText
    private lateinit var etOtherGenre: TextInputEditText
    private lateinit var etTopic: TextInputEditText
    private lateinit var etKeyPoint: TextInputEditText
    private lateinit var rvStoryLength: RecyclerView
    private lateinit var acSelectLanguage: AutoCompleteTextView
    private lateinit var tilLanguageMenu: TextInputLayout
    private lateinit var acSelectAudience: AutoCompleteTextView
    private lateinit var tilAudienceMenu: TextInputLayout
    private lateinit var acSelectStyle: AutoCompleteTextView
    private lateinit var tilStyleMenu: TextInputLayout
    private lateinit var acSelectGenre: AutoCompleteTextView
    private lateinit var tilGenreMenu: TextInputLayout
    private lateinit var txtPdfName: AppCompatTextView
    private lateinit var txtPdfSize: AppCompatTextView
    private lateinit var languageArray: Array<String>
    private lateinit var audienceArray: Array<String>
    private lateinit var genreArray: Array<String>
    private lateinit var styleArray: Array<String>
    private lateinit var txtHeader: AppCompatTextView
    private lateinit var sliderCNumber: Slider
    private lateinit var txtNoChapter: AppCompatTextView
    private lateinit var txtNumber: AppCompatTextView
    private var language: String = ""
    private var audience: String = ""
    private var genre: String = ""
    private var style: String = ""
    /**
     * Word-count label for the chosen tier, taken from setStoryAdapter's storyLength list. It
     * stays empty until a user whose product ID contains "advance" taps a tier, and that is also
     * the only way lengthType leaves "Short".
     */
    private var length: String = ""
    /**
     * Chapter count sent in the outline prompt. init sets it to the slider's default of 4, and
     * only an advanced user's slider release changes it afterwards. onResume copies it back onto
     * the slider.
     */
    private var chapter: Int = 0
    /**
     * Chooses between the short-story prompt and the chapter-outline prompt in manageRedirection.
     * It also decides whether the chapter slider is shown.
     */
    private var lengthType: String = "Short"
    /**
     * Text taken from the uploaded file. It is appended verbatim after the key points in either
     * prompt, so it adds nothing while empty. Tapping imgClose empties it again.
     */
    var pdfText: String = ""
    private var fileType: String = ""
    private var mimeType: String = ""
    private var fileName: String = ""
    private lateinit var firebaseStorageHelper: FirebaseStorageHelper
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created. init hands this launcher and permissionLauncher to
     * FirebaseStorageHelper. On RESULT_OK with a URI, it enforces the size limit, records the file
     * name and MIME type, and starts text extraction. It then swaps the upload area for the file
     * card.
     */
    private val pdfSelectLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri ->
                val fileSize = Utils.getFileSizeFromUri(mActivity, uri)
                // The size from Utils is compared with 50 and shown with an "MB" suffix below. For
                // example, 12 passes and 51 is rejected with a toast, leaving the upload area
                // unchanged.
                if (fileSize > 50) {
                    Toast.makeText(
                        mActivity,
                        "File size should be less than 50MB", Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // The non-null assertion throws if Utils returns no name for the URI.
                    fileName = Utils.getFileNameFromUri(mActivity, uri)!!
                    // A null type from the resolver becomes the string "null" through toString.
                    // That string matches neither extraction branch below and is labelled "doc".
                    mimeType = mActivity.contentResolver.getType(uri).toString()
                    CmnUtils.showOutlineLoader(mActivity)
                    if (mimeType == "application/pdf") {
                        // Extraction runs on the IO dispatcher inside lifecycleScope, so it is
                        // cancelled with the fragment's lifecycle. The name, size and card updates
                        // below run at once on the main thread, without waiting for it.
                        lifecycleScope.launch(Dispatchers.IO) {
                            extractPdfText(this@StoryFrag, uri)
                        }
                    } else if (mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document") {
                        lifecycleScope.launch(Dispatchers.IO) {
                            extractDocxText(this@StoryFrag, uri)
                        }
                    }
                    // Every MIME type other than PDF is labelled "doc", including types that
                    // started no extraction.
                    fileType = if (mimeType == "application/pdf") {
                        "pdf"
                    } else {
                        "doc"
                    }
                    txtPdfSize.text = "$fileSize MB"
                    txtPdfName.text = fileName
                    llFileUpload.visibility = View.GONE
                    rlPdfCross.visibility = View.VISIBLE
                }
            }
        }
    }
    /**
     * When the permission is granted, retries the same file picker that llFileUpload opens through
     * the helper.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // Permission is granted
            firebaseStorageHelper.selectPdfFile(this)
        } else {
            // Permission denied
            Toast.makeText(activity, "Please enable the permissions", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Root view inflated in onCreateView. It must be assigned before init runs, because init and
     * setStoryAdapter find every child through it.
     */
    private lateinit var view: View

    /**
     * Runs once per onCreateView and must run after view is set. It binds views, registers this
     * fragment as the click listener, and loads the four option arrays. It then labels the screen
     * by app name, seeds the topic and chapter, applies the advance-plan gating, and finally
     * builds the length list, default menu values and topic watchers.
     */
    private fun init() {
        etOtherAudience = view.findViewById(R.id.etOtherAudience)
        etOtherStyle = view.findViewById(R.id.etOtherStyle)
        txtNumber = view.findViewById(R.id.txtNumber)
        etOtherGenre = view.findViewById(R.id.etOtherGenre)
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
        // Must exist before any click reaches llFileUpload or permissionLauncher fires, since both
        // call selectPdfFile on it.
        firebaseStorageHelper =
            FirebaseStorageHelper(mActivity, pdfSelectLauncher, permissionLauncher)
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
        languageArray = resources.getStringArray(R.array.ai_create_section_language_list)
        audienceArray = resources.getStringArray(R.array.audience_list)
        genreArray = resources.getStringArray(R.array.genre_list)
        styleArray = resources.getStringArray(R.array.style_list)
        // Labels depend on an exact match with the app_name string resource, and any other name
        // gets the novel wording. Picking a length tier later overwrites the button text for
        // advanced users.
        if (getString(R.string.app_name) == "AI Story Writer") {
            btnGenerate.text = "Generate Story"
            txtHeader.text = "Create AI Story"
        } else {
            btnGenerate.text = "Generate Novel"
            txtHeader.text = "Create AI Novel"
        }
        // The topic passed in through AICreateActivity is used once and then cleared, so a later
        // recreation of this fragment starts with an empty topic.
        etTopic.setText(AICreateActivity.selectedTopic)
        AICreateActivity.selectedTopic = ""
        // Default slider position; chapter and the label mirror it so the prompt and display agree
        // from the start.
        sliderCNumber.value = 4F
        chapter = sliderCNumber.value.toInt()
        txtNumber.text = "$chapter"

        // Advanced users get no pro badge, and the slider row is shown only for non-Short lengths.
        // Clickability is switched off here, after setOnClickListener above, because setting a
        // click listener makes a view clickable again. With it off, touches on the label and badge
        // no longer reach their upsell branches in onClick.
        if (sharedPref.productID().contains("advance")) {
            imgSliderPro.visibility = View.GONE
            if (lengthType == "Short") {
                llSlider.visibility = View.GONE
            } else {
                llSlider.visibility = View.VISIBLE
            }
            txtNoChapter.isClickable = false
            imgSliderPro.isClickable = false
        } else {
            imgSliderPro.visibility = View.VISIBLE
        }
        // Only a finished drag commits a value. For a non-advanced user, dragging from 4 to 7
        // shows 7, but chapter stays 4 and the subscription screen opens. onResume then puts the
        // slider and label back to 4 on return.
        sliderCNumber.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                // Perform actions when the touch starts
                txtNumber.text = "${slider.value.toInt()}"
            }

            override fun onStopTrackingTouch(slider: Slider) {
                // Perform actions when the touch stops
                val value = slider.value.toInt()
                txtNumber.text = "$value"
                AnalyticsHelper.getInstance().logEvent("event_app_slider_scrolled", null)
                if (sharedPref.productID().contains("advance")) {
                    chapter = value
                    txtNumber.text = chapter.toString()
                } else {
                    Toast.makeText(
                        mActivity,
                        "Buy Advance Premium Plans to use these features",
                        Toast.LENGTH_LONG
                    ).show()
                    // Keyboards are dismissed from both text fields before the subscription screen
                    // opens.
                    closeKeyboard(mActivity, etTopic)
                    closeKeyboard(mActivity, etKeyPoint)
                    Utils.startActivityWithIntent(
                        mActivity,
                        SubscriptionActivity::class.java,
                        "advance"
                    )
                }
            }
        })

        if (sharedPref.productID().contains("advance") && lengthType == "Short") {
            llSlider.visibility = View.GONE
        }
        // setStoryAdapter looks up rvStoryLength itself, so it depends on view already being set.
        setStoryAdapter()
        setDefaultMenuValues()
        setDrawableVisibility()
    }

    /**
     * Checks the inputs in a fixed order and stops at the first failure: a blank trimmed topic,
     * then a visible but blank Other genre, audience and style field. A blank topic shows only the
     * warning icon, with no toast. When every check passes, it logs the four choices, builds the
     * prompt for the current lengthType and starts OutlineActivity.
     */
    private fun manageRedirection() {
        val otherAudience = etOtherAudience.text.toString()
        val otherAudienceVisibility = etOtherAudience.visibility
        val otherGenre = etOtherGenre.text.toString()
        val otherGenreVisibility = etOtherGenre.visibility
        val otherStyle = etOtherStyle.text.toString()
        val otherStyleVisibility = etOtherStyle.visibility
        // The warning icon set here is removed by the watcher from setDrawableVisibility as soon
        // as the topic has any text.
        if (etTopic.text.toString().trim().isEmpty()) {
            etTopic.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_warning,
                0
            )
        } else if (otherGenreVisibility == View.VISIBLE && otherGenre.isBlank()) {
            Toast.makeText(mActivity, "Enter Genre", Toast.LENGTH_SHORT).show()
        } else if (otherAudienceVisibility == View.VISIBLE && otherAudience.isBlank()) {
            Toast.makeText(mActivity, "Enter Audience", Toast.LENGTH_SHORT).show()
        } else if (otherStyleVisibility == View.VISIBLE && otherStyle.isBlank()) {
            Toast.makeText(mActivity, "Enter Style", Toast.LENGTH_SHORT).show()
        } else {
            // Event names are built from the visible dropdown text. For example, "English (US)"
            // becomes "english (us)", then "english_(us)", then "english__us)", and finally
            // "english__us".
            AnalyticsHelper.getInstance()
                .logEvent(
                    "event_app_select_language_${
                        acSelectLanguage.text.toString()
                            .lowercase(Locale.ROOT).replace(" ", "_")
                            .replace("(", "_").replace(")", "")
                    }", null
                )
            AnalyticsHelper.getInstance()
                .logEvent("event_app_select_audience_${
                    acSelectAudience.text.toString().lowercase(Locale.ROOT).replace(" ", "_")}", null)
            // Genre names drop "/" and style names drop "-" after spaces become underscores.
            AnalyticsHelper.getInstance()
                .logEvent("event_app_select_genre_${
                    acSelectGenre.text.toString().lowercase(Locale.ROOT).replace(" ", "_").replace("/", "")}", null)
            AnalyticsHelper.getInstance()
                .logEvent("event_app_select_style_${
                    acSelectStyle.text.toString().lowercase(Locale.ROOT).replace(" ", "_").replace("-", "")}", null)
            // An Other field is visible only when "Other" was picked in onItemSelected, and then
            // its typed text replaces the dropdown text.
            val genreText =
                if (otherGenreVisibility == View.VISIBLE) otherGenre else acSelectGenre.text.toString()
            val audienceText =
                if (otherAudienceVisibility == View.VISIBLE) otherAudience else acSelectAudience.text.toString()
            val styleText =
                if (otherStyleVisibility == View.VISIBLE) otherStyle else acSelectStyle.text.toString()
            val intent: Intent
            val contentText: String
            val contentType: String
            // The short prompt leaves out length, chapters and audience. The outline prompt
            // includes all three and is only reachable for advanced users, who always have length
            // set along with lengthType. Both paths open OutlineActivity and differ only in the
            // prompt and contentType.
            if (lengthType == "Short") {
                contentText =
                    "Write a story on ${etTopic.text} & key points ${etKeyPoint.text} " + "$pdfText & story Genre to be $genreText & story writing style to be $styleText & keep the language ${acSelectLanguage.text} & make sure it's a unique short story with different characters, names, and a fresh introduction each time. Avoid repeating previous story elements, and use creative, random names for the characters."
                intent = Intent(this.mActivity, OutlineActivity::class.java)
                contentType = "short_story_frag"
            } else {
                contentText =
                    "generate a story outline on ${etTopic.text} & key points are ${etKeyPoint.text} $pdfText & " + "genre is $genreText & style is $styleText & length is $length & chapters are $chapter & audience is $audienceText & describe settings, & add key events and add character involved & " + "keep the language ${acSelectLanguage.text} & don't add pointers or highlighters, just add next " + "line, that's it & make sure it's a unique short story outline with different characters, names, and a fresh introduction each time. Avoid repeating previous story elements, and use creative, random names for the characters."
                contentType = "chapter_outline"
                intent = Intent(this.mActivity, OutlineActivity::class.java)
            }
            // OutlineActivity receives the prompt, the contentType key, a fixed header, the length
            // tier, and the raw topic and language text.
            intent.putExtra("prompt", contentText)
            intent.putExtra("contentType", contentType)
            intent.putExtra("header", "Your Ebook")
            intent.putExtra("length_type", lengthType)
            intent.putExtra("topic", etTopic.text.toString())
            intent.putExtra("language", acSelectLanguage.text.toString())
            startActivity(intent)
        }
    }

    /**
     * Presets each dropdown to the first entry of its array. An empty array would throw here. The
     * four String fields get the same value, but onItemSelected does not update them, and the
     * prompt reads the dropdown text instead.
     */
    private fun setDefaultMenuValues() {
        language = languageArray[0]
        acSelectLanguage.setText(languageArray[0])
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
     * Starts both fields without an end icon. Each watcher clears the icon once the text is
     * non-empty and never adds it back itself.
     */
    private fun setDrawableVisibility() {
        etTopic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        etTopic.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    etTopic.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                }
            }

        })
        etKeyPoint.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        etKeyPoint.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    etKeyPoint.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                }
            }

        })
    }

    /**
     * Builds the horizontal Short, Medium, Long selector. storyType and storyLength are
     * index-aligned, so pos picks the tier and its word label together, for example pos 1 gives
     * "Medium" and "10000 Words". Every tap is logged, but only advanced users change the tier.
     * Other users tapping Medium or Long get the upsell, and tapping Short does nothing beyond the
     * log.
     */
    private fun setStoryAdapter() {
        rvStoryLength = view.findViewById(R.id.rvStoryLength)
        val storyType: MutableList<String> = arrayListOf("Short", "Medium", "Long")
        val storyLength: MutableList<String> = arrayListOf("1800 Words", "10000 Words", "20000 Words+")
        storyLengthAdapter =
            StoryLengthAdapter(mActivity, storyLength, storyType,
                object : RecyclerViewClickListener {
                    override fun onClick(pos: Int) {
                        when (pos) {
                            0 -> {AnalyticsHelper.getInstance().logEvent("event_app_create_short_pressed", null)}
                            1 -> {AnalyticsHelper.getInstance().logEvent("event_app_create_medium_pressed", null)}
                            else -> {AnalyticsHelper.getInstance().logEvent("event_app_create_long_pressed", null)}
                        }
                        if (sharedPref.productID().contains("advance")) {
                            length = storyLength[pos]
                            lengthType = storyType[pos]
                            // This overrides the label init chose by app name, so the novel screen
                            // also reads "Generate Story" after Short is picked.
                            if (lengthType == "Short") {
                                btnGenerate.text = "Generate Story"
                                llSlider.visibility = View.GONE
                            } else {
                                btnGenerate.text = "Generate Outline"
                                llSlider.visibility = View.VISIBLE
                            }
                        } else if (storyType[pos] != "Short") {
                            closeKeyboard(mActivity, etTopic)
                            closeKeyboard(mActivity, etKeyPoint)
                            Toast.makeText(
                                activity, "Buy Advance Premium Plans to use these features",
                                Toast.LENGTH_LONG
                            ).show()
                            Utils.startActivityWithIntent(
                                mActivity,
                                SubscriptionActivity::class.java,
                                "advance"
                            )
                        }
                    }
                })
        rvStoryLength.layoutManager =
            LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false)
        rvStoryLength.adapter = storyLengthAdapter
    }

    /**
     * Routes clicks from every view registered in init. The four dropdowns each open a new
     * BtmSheetFrag whose key string must match a branch in onItemSelected.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.rlTopic -> openKeyBoard(etTopic)
            // Chapter label and pro badge share the same upsell. For advanced users init switches
            // their clickability off.
            R.id.txtNoChapter -> {
                AnalyticsHelper.getInstance().logEvent("event_app_slider_text_pressed", null)
                closeKeyboard(mActivity, etTopic)
                closeKeyboard(mActivity, etKeyPoint)
                Toast.makeText(
                    mActivity,
                    "Buy Advance Premium Plans to use these features",
                    Toast.LENGTH_LONG
                ).show()
                Utils.startActivityWithIntent(
                    mActivity,
                    SubscriptionActivity::class.java,
                    "advance"
                )
            }

            R.id.imgSliderPro -> {
                AnalyticsHelper.getInstance().logEvent("event_app_slider_icon_pressed", null)
                closeKeyboard(mActivity, etTopic)
                closeKeyboard(mActivity, etKeyPoint)
                Toast.makeText(
                    mActivity,
                    "Buy Advance Premium Plans to use these features",
                    Toast.LENGTH_LONG
                ).show()
                Utils.startActivityWithIntent(
                    mActivity,
                    SubscriptionActivity::class.java,
                    "advance"
                )
            }

            // Opens the file picker through the helper. Results return to pdfSelectLauncher, or to
            // permissionLauncher when a permission is requested first.
            R.id.llFileUpload -> {
                AnalyticsHelper.getInstance().logEvent("event_app_pdf_upload_pressed", null)
                firebaseStorageHelper.selectPdfFile(
                    this
                )
            }

            // Removing the file drops its text and keeps the key points typed.
            R.id.imgClose -> {
                pdfText = ""
                rlPdfCross.visibility = View.GONE
                llFileUpload.visibility = View.VISIBLE
            }

            // Shows an interstitial ad, then finishes the host activity rather than only this
            // fragment.
            R.id.imgBackHeader -> {
                AdUtils.showInterstitialAd(mActivity)
                mActivity.finish()
            }

            R.id.rlKeyPoint -> {
                openKeyBoard(etKeyPoint)
            }

            // The key "language" passed here is the dropDownName that onItemSelected matches on.
            R.id.acSelectLanguage -> {
                val btmSheetFragLanguage = BtmSheetFrag(languageArray.toList(), "language")
                btmSheetFragLanguage.setListener(this)
                btmSheetFragLanguage.show(
                    parentFragmentManager,
                    "MyBottomSheetFragment"
                )
            }

            R.id.acSelectStyle -> {
                val btmSheetFragStyle = BtmSheetFrag(styleArray.toList(), "style")
                btmSheetFragStyle.setListener(this)
                btmSheetFragStyle.show(
                    parentFragmentManager,
                    "MyBottomSheetFragment"
                )
            }

            R.id.acSelectGenre -> {
                val btmSheetFragGenre = BtmSheetFrag(genreArray.toList(), "genre")
                btmSheetFragGenre.setListener(this)
                btmSheetFragGenre.show(
                    parentFragmentManager,
                    "MyBottomSheetFragment"
                )
            }

            R.id.acSelectAudience -> {
                val btmSheetFragAudience = BtmSheetFrag(audienceArray.toList(), "audience")
                btmSheetFragAudience.setListener(this)
                btmSheetFragAudience.show(
                    parentFragmentManager,
                    "MyBottomSheetFragment"
                )
            }

            R.id.btnGenerate -> {
                AnalyticsHelper.getInstance().logEvent("event_app_btn_gen_pressed", null)
                // Remaining uses are the limit minus the used count. With a limit of 5 and 5 used,
                // 0 remains and the branch counts as exhausted. A negative result counts the same
                // way. Non-premium users are sent to the basic plan, premium users only get a
                // toast, and nothing here changes the used count.
                val isDailyCountExhausted =
                    sharedPref.dailyCountLimit() - sharedPref.dailyUsedCount() <= 0L
                if (isDailyCountExhausted) {
                    AnalyticsHelper.getInstance().logEvent("event_app_count_exhaust", null)
                    if (!sharedPref.isPremium()) {
                        Toast.makeText(
                            mActivity,
                            "Your Daily Count Expired. Buy Premium to Continue",
                            Toast.LENGTH_SHORT
                        ).show()
                        closeKeyboard(mActivity, etTopic)
                        closeKeyboard(mActivity, etKeyPoint)
                        Utils.startActivityWithIntent(
                            mActivity,
                            SubscriptionActivity::class.java,
                            "basic"
                        )
                    } else {
                        Toast.makeText(
                            mActivity,
                            "Your Daily Count Expired. Please Comeback tomorrow!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    manageRedirection()
                }
            }
        }
    }

    /**
     * Logs which app variant showed the screen, inflates the layout, and assigns view before init,
     * because init reads it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        if (getString(R.string.app_name) == "AI Story Writer") {
            AnalyticsHelper.getInstance().logEvent("event_app_create_story_shown", null)
        } else {
            AnalyticsHelper.getInstance().logEvent("event_app_create_novel_shown", null)
        }
        view = inflater.inflate(R.layout.fragment_story, container, false)
        init()
        return view
    }

    override fun onUploadSuccess(downloadUrl: String, metadata: StorageMetadata) {

    }

    override fun onUploadFailure(exception: Exception) {
        // File upload failed
    }

    /**
     * dropDownName is the key given to BtmSheetFrag in onClick, and an unknown key changes
     * nothing. Picking "Other" shows the matching free-text field, which manageRedirection then
     * requires and uses. Any other pick hides that field, so the dropdown text is used again.
     * Language has no Other field.
     */
    override fun onItemSelected(item: String, dropDownName: String) {
        when (dropDownName) {
            "language" -> {
                acSelectLanguage.setTextColor(
                    ContextCompat.getColor(
                        mActivity,
                        R.color.ebook_frag_hint_color_dropdown
                    )
                )
                acSelectLanguage.setText(item)
            }

            "style" -> {
                if (item == "Other") {
                    etOtherStyle.visibility = View.VISIBLE
                } else {
                    etOtherStyle.visibility = View.GONE
                }
                acSelectStyle.setTextColor(
                    ContextCompat.getColor(
                        mActivity,
                        R.color.ebook_frag_hint_color_dropdown
                    )
                )
                acSelectStyle.setText(item)
            }

            "genre" -> {
                if (item == "Other") {
                    etOtherGenre.visibility = View.VISIBLE
                } else {
                    etOtherGenre.visibility = View.GONE
                }
                acSelectGenre.setTextColor(
                    ContextCompat.getColor(
                        mActivity,
                        R.color.ebook_frag_hint_color_dropdown
                    )
                )
                acSelectGenre.setText(item)
            }

            "audience" -> {
                if (item == "Other") {
                    etOtherAudience.visibility = View.VISIBLE
                } else {
                    etOtherAudience.visibility = View.GONE
                }
                acSelectAudience.setTextColor(
                    ContextCompat.getColor(
                        mActivity,
                        R.color.ebook_frag_hint_color_dropdown
                    )
                )
                acSelectAudience.setText(item)
            }
        }
    }

    /**
     * Each resume, including a return from the subscription or outline screen, resets the slider
     * display to the chapter field, the count that the prompt sends.
     */
    override fun onResume() {
        sliderCNumber.value = chapter.toFloat()
        txtNumber.text = sliderCNumber.value.toInt().toString()
        super.onResume()
    }
}
