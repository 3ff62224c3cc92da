/*
 * Builds the screen where a user sets up an academic writing request and hands the result to
 * OutlineActivity as a single prompt string. onCreateView inflates the layout and calls init,
 * which binds every view, applies the remote-config length limit, loads the menus and lists, and
 * wires listeners. Choices are kept in fields: academicLevel, academicWritingStyle and lengthType,
 * the chapter count, and pdfText from a picked PDF or Word file. Dropdown picks go to BtmSheetFrag
 * sheets and come back through onItemSelected. The generate button checks the daily count, then
 * manageRedirection logs analytics, assembles the prompt and starts OutlineActivity.
 */
package com.melneren.v2.fragment.aiAcademic

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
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
import com.melneren.v2.adapter.OutlineAdapter
import com.melneren.v2.adapter.StoryLengthAdapter
import com.melneren.v2.fragment.BaseFrag
import com.melneren.v2.fragment.BtmSheetFrag
import com.melneren.v2.activity.OutlineActivity
import com.melneren.v2.utilities.Utils
import com.v2.ads.AdUtils
import com.v2.analytics.AnalyticsHelper
import com.v2.listener.RecyclerViewClickListener
import com.v2.model.remoteConfig.PlanResponse
import com.v2.sharedPref.SharedPref
import com.v2.subscription.sub_tab.SubscriptionActivity
import com.v2.utilities.CmnUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own click listener for every tappable view, as the receiver for bottom-sheet picks,
 * and as the storage-helper callback.
 */
class AcademicFrag : BaseFrag(), View.OnClickListener,
    BtmSheetFrag.OnItemSelectedListener, FirebaseStorageHelper.FirebaseStorageCallback {
    private lateinit var etText: TextInputEditText
    private lateinit var txtHeader: AppCompatTextView
    /**
     * Inserted into the prompt in parentheses and logged in analytics; the level tiles in onClick
     * and setDefaultMenuValues set it.
     */
    private var academicLevel: String = "Undergraduate"
    /**
     * Holds one of three fixed fragments chosen in setOutlineAdapter. manageRedirection compares
     * it against the same literals to choose an analytics event, so the two places must keep
     * identical text.
     */
    private var academicWritingStyle: String = ""
    private var length: String = ""
    /**
     * Decides the prompt variant and contentType. It is also sent as "length_type", and the value
     * "Long" makes the host activity close after launching. Only users whose product ID is
     * "advance" can change it from "Short".
     */
    private var lengthType: String = "Short"
    lateinit var firebaseStorageHelper: FirebaseStorageHelper
    /**
     * Text extracted from the chosen file and placed in the prompt after the key points. A
     * background coroutine extracts it and writes it on the main thread.
     */
    var pdfText: String = ""
    private lateinit var llUndergrad: LinearLayoutCompat
    private lateinit var llHighSchool: LinearLayoutCompat
    private lateinit var llPhd: LinearLayoutCompat
    private lateinit var llMasters: LinearLayoutCompat
    private lateinit var txtMasters: AppCompatTextView
    private lateinit var txtUndergrad: AppCompatTextView
    private lateinit var txtHighSchool: AppCompatTextView
    private lateinit var txtPhd: AppCompatTextView
    private lateinit var rvStoryLength: RecyclerView
    private lateinit var storyLengthAdapter: StoryLengthAdapter
    private lateinit var rvOutline: RecyclerView
    private lateinit var outlineAdapter: OutlineAdapter
    private lateinit var tilTypeMenu: TextInputLayout
    private lateinit var acSelectType: AutoCompleteTextView
    private lateinit var typeArray: Array<String>
    private lateinit var tilCitationMenu: TextInputLayout
    private lateinit var acSelectCitation: AutoCompleteTextView
    private lateinit var citationArray: Array<String>
    private lateinit var tilToneMenu: TextInputLayout
    private lateinit var acSelectTone: AutoCompleteTextView
    private lateinit var toneArray: Array<String>
    private lateinit var tilLanguageMenu: TextInputLayout
    private lateinit var acSelectLanguage: AutoCompleteTextView
    private lateinit var languageArray: Array<String>
    private lateinit var rlGenerationBtn: AppCompatButton
    private lateinit var txtNumber: AppCompatTextView
    private lateinit var sliderCNumber: Slider
    private lateinit var imgBackHeader: AppCompatImageView
    private lateinit var llSlider: LinearLayoutCompat
    private lateinit var imgSliderPro: AppCompatImageView
    private lateinit var txtNoChapter: AppCompatTextView
    /**
     * Number of references requested in the citation clause. It starts at the slider's 6, and only
     * an "advance" user's drag changes it.
     */
    private var chapter = 0
    private lateinit var txtPdfSize: AppCompatTextView
    private lateinit var imgClose: AppCompatImageView
    private lateinit var rlPdfCross: RelativeLayout
    private lateinit var llFileUpload: LinearLayoutCompat
    private lateinit var etKeyPoint: TextInputEditText
    private lateinit var view: View
    /**
     * Becomes "pdf" for a PDF MIME type and "doc" for any other picked file.
     */
    private var fileType = ""
    private var mimeType = ""
    private var fileName = ""
    private lateinit var txtPdfName: AppCompatTextView
    private lateinit var rlKeyPoint: RelativeLayout
    private lateinit var rlTopic: RelativeLayout
    /**
     * Registered as a property initializer, so it exists before the fragment is created, as the
     * Activity Result API requires. It handles the file picked through FirebaseStorageHelper.
     */
    private val pdfSelectLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val selectedPdfUri = result.data?.data
            if (selectedPdfUri != null) {
                // The size is compared with 50 and shown with an "MB" suffix. For example, a 12
                // passes and is shown as "12 MB", while a 51 only shows a toast and leaves all
                // file state untouched.
                val size = Utils.getFileSizeFromUri(mActivity, selectedPdfUri)
                if (size > 50) {
                    Toast.makeText(mActivity, "File size should be less than 50MB", Toast.LENGTH_SHORT).show()
                } else {
                    fileName = Utils.getFileNameFromUri(mActivity, selectedPdfUri)!!
                    // ContentResolver.getType can return null, and toString turns that into the
                    // string "null". A null type matches neither branch below, starts no
                    // extraction and is labelled "doc".
                    mimeType = mActivity.contentResolver.getType(selectedPdfUri).toString()
                    CmnUtils.showOutlineLoader(mActivity)
                    // Text extraction runs off the main thread
                    if (mimeType == "application/pdf") {
                        // Extraction runs on the IO dispatcher inside lifecycleScope, so it is
                        // cancelled when the fragment is destroyed. The name, size and panel
                        // updates below run at once without waiting for it; pdfText is filled in
                        // on the main thread whenever the coroutine completes.
                        lifecycleScope.launch(Dispatchers.IO) {
                            val text = Utils.extractTextFromPdf(mActivity, selectedPdfUri).toString()
                            withContext(Dispatchers.Main) { pdfText = text }
                        }
                    } else if (mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document") {
                        lifecycleScope.launch(Dispatchers.IO) {
                            val text = Utils.extractTextFromDoc(mActivity, selectedPdfUri).toString()
                            withContext(Dispatchers.Main) { pdfText = text }
                        }
                    }
                    // Any MIME type other than "application/pdf", including the Word type above,
                    // is labelled "doc".
                    fileType = if (mimeType == "application/pdf") "pdf" else "doc"
                    // The file name and size show in the file panel, and the panel replaces the
                    // upload tile until imgClose reverses the swap.
                    txtPdfSize.text = "$size MB"
                    txtPdfName.text = fileName
                    llFileUpload.visibility = View.GONE
                    rlPdfCross.visibility = View.VISIBLE
                }
            }
        }
    }
    /**
     * When permission is granted, the file picker opens again at once, so the user does not have
     * to tap the upload tile twice. A denial only shows a toast.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                firebaseStorageHelper.selectPdfFile(this)
            } else {
                Toast.makeText(activity, "Please enable the permissions", Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * Must run after onCreateView has assigned view, because every lookup goes through it.
     * Listener setup comes before the advance check further down, so that check can override
     * clickability.
     */
    private fun init() {
        txtNumber = view.findViewById(R.id.txtNumber)
        sliderCNumber = view.findViewById(R.id.sliderCNumber)
        llSlider = view.findViewById(R.id.llSlider)
        imgSliderPro = view.findViewById(R.id.imgSliderPro)
        txtNoChapter = view.findViewById(R.id.txtNoChapter)
        txtPdfSize = view.findViewById(R.id.txtPdfSize)
        txtPdfName = view.findViewById(R.id.txtPdfName)
        imgClose = view.findViewById(R.id.imgClose)
        rlPdfCross = view.findViewById(R.id.rlPdfCross)
        llFileUpload = view.findViewById(R.id.llFileUpload)
        rlKeyPoint = view.findViewById(R.id.rlKeyPoint)
        txtHeader = view.findViewById(R.id.txtHeader)
        llUndergrad = view.findViewById(R.id.llUndergrad)
        llHighSchool = view.findViewById(R.id.llHighSchool)
        llMasters = view.findViewById(R.id.llMasters)
        llPhd = view.findViewById(R.id.llPhd)
        txtUndergrad = view.findViewById(R.id.txtUndergrad)
        txtHighSchool = view.findViewById(R.id.txtHighSchool)
        txtMasters = view.findViewById(R.id.txtMasters)
        txtPhd = view.findViewById(R.id.txtPhd)
        rvOutline = view.findViewById(R.id.rvOutline)
        tilTypeMenu = view.findViewById(R.id.tilTypeMenu)
        acSelectType = view.findViewById(R.id.acSelectType)
        tilCitationMenu = view.findViewById(R.id.tilCitationMenu)
        acSelectCitation = view.findViewById(R.id.acSelectCitation)
        tilToneMenu = view.findViewById(R.id.tilToneMenu)
        acSelectTone = view.findViewById(R.id.acSelectTone)
        tilLanguageMenu = view.findViewById(R.id.tilLanguageMenu)
        acSelectLanguage = view.findViewById(R.id.acSelectLanguage)
        rlGenerationBtn = view.findViewById(R.id.rlGenerationBtn)
        etText = view.findViewById(R.id.etText)
        imgBackHeader = view.findViewById(R.id.imgBackHeader)
        rlTopic = view.findViewById(R.id.rlTopic)
        etKeyPoint = view.findViewById(R.id.etKeyPoint)
        imgClose.setOnClickListener(this)
        rlPdfCross.setOnClickListener(this)
        llFileUpload.setOnClickListener(this)
        llUndergrad.setOnClickListener(this)
        llMasters.setOnClickListener(this)
        llHighSchool.setOnClickListener(this)
        llPhd.setOnClickListener(this)
        rlGenerationBtn.setOnClickListener(this)
        rlKeyPoint.setOnClickListener(this)
        rlTopic.setOnClickListener(this)
        acSelectTone.setOnClickListener(this)
        acSelectType.setOnClickListener(this)
        acSelectCitation.setOnClickListener(this)
        acSelectLanguage.setOnClickListener(this)
        imgBackHeader.setOnClickListener(this)
        imgSliderPro.setOnClickListener(this)
        txtNoChapter.setOnClickListener(this)
        sharedPref = SharedPref(mActivity)
        // The topic passed in through the activity's shared field is used once and then cleared,
        // so later instances of this screen start with an empty topic.
        etText.setText(AICreateActivity.selectedTopic)
        AICreateActivity.selectedTopic = ""
        txtHeader.text = "Create Academic"
        typeArray = resources.getStringArray(R.array.academic_type_list)
        citationArray = resources.getStringArray(R.array.ai_create_section_citation_list)
        toneArray = resources.getStringArray(R.array.ai_academic_tone_list)
        languageArray = resources.getStringArray(R.array.ai_create_section_language_list)
        // The helper receives both launchers so that it can ask for permission or open the picker,
        // and the results come back to the callbacks above.
        firebaseStorageHelper = FirebaseStorageHelper(mActivity, pdfSelectLauncher, permissionLauncher)
        // The stored plan list is converted to PlanResponse and resolved to this app's
        // remote-config entry. Its max_length caps both the topic field and the key-point field.
        val planResponse = CmnUtils.convertClass(
            SharedPref(requireActivity()).planList(),
            PlanResponse::class.java
        ) as PlanResponse
        val aiWrite = CmnUtils.getRemoteConfigByApp(requireActivity(), planResponse)
        val max = aiWrite.max_length
        etText.filters = arrayOf(InputFilter.LengthFilter(max))
        etKeyPoint.filters = arrayOf(InputFilter.LengthFilter(max))
        // The slider and its label start at 6, and chapter copies that value so the prompt has a
        // count even if the slider is never touched.
        sliderCNumber.value = 6f
        chapter = sliderCNumber.value.toInt()
        txtNumber.text = "$chapter"
        // The label follows the thumb during a drag. On release, chapter takes the value only for
        // "advance" users. Everyone else is sent to the subscription screen, and onResume later
        // restores the label.
        sliderCNumber.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                txtNumber.text = slider.value.toInt().toString()
            }

            override fun onStopTrackingTouch(slider: Slider) {
                AnalyticsHelper.getInstance().logEvent("event_app_slider_scrolled", null)
                txtNumber.text = slider.value.toInt().toString()
                // The product ID must equal "advance" exactly. Any other value, including other
                // paid plans, is treated as locked here.
                if (sharedPref.productID().equals("advance")) {
                    chapter = slider.value.toInt()
                    txtNumber.text = chapter.toString()
                } else {
                    closeKeyboard(mActivity, etText)
                    closeKeyboard(mActivity, etKeyPoint)
                    Toast.makeText(mActivity, "Buy Advance Premium Plans to use these features", Toast.LENGTH_LONG).show()
                    Utils.startActivityWithIntent(mActivity, SubscriptionActivity::class.java, "advance")
                }
            }
        })
        // Runs after setOnClickListener, which makes a view clickable. Turning clickability off
        // here is therefore what stops "advance" users from reaching the upsell through the label.
        if (sharedPref.productID().equals("advance")) {
            imgSliderPro.visibility = View.GONE
            txtNoChapter.isClickable = false
        } else {
            imgSliderPro.visibility = View.VISIBLE
        }
        setStoryAdapter()
        setOutlineAdapter()
        setDefaultMenuValues()
        setEditTextFocus()
        setDrawableVisibility()
        setScrollInTextInput()
    }

    /**
     * Validates the topic, logs one analytics event for each choice, builds the prompt from the
     * current fields and text, and starts OutlineActivity. The key points and the file text are
     * optional.
     */
    private fun manageRedirection() {
        // An empty topic blocks generation and puts a warning icon on the field. The watcher from
        // setDrawableVisibility removes the icon once text is typed.
        if (etText.length() == 0) {
            Toast.makeText(activity, "Please fill all details!", Toast.LENGTH_SHORT).show()
            etText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_warning,
                0
            )
        } else {
            // Event names are derived from the visible menu text. For example, "English (US)"
            // lowercases to "english (us)", becomes "english_(us)" after the space replacement,
            // "english__us)" after the "(" replacement, and finally "english__us".
            AnalyticsHelper.getInstance()
                .logEvent("event_app_select_language_" + acSelectLanguage.text.toString().lowercase().replace(" ","_").replace("(", "_").replace(")", ""), null)
            // The curly apostrophe in "Master’s" is dropped, so the event ends in "masters". "High
            // School" becomes "high_school".
            AnalyticsHelper.getInstance()
                .logEvent("event_app_select_level_" + academicLevel.lowercase().replace(" ","_").replace("’s","s"), null)
            AnalyticsHelper.getInstance()
                .logEvent("event_app_select_type_" + acSelectType.text.toString().lowercase().replace("/","_").replace(" ","_"), null)
            AnalyticsHelper.getInstance()
                .logEvent("event_app_select_citation_" + acSelectCitation.text.toString().lowercase().replace(" ","_"), null)
            AnalyticsHelper.getInstance()
                .logEvent("event_app_select_tone_" + acSelectTone.text.toString().lowercase().replace(" ","_"), null)
            // The citation count is sent as a string parameter, for example "6" for the default
            // slider value.
            AnalyticsHelper.getInstance()
                .logEvent("event_app_citation_slider", mutableMapOf("value" to chapter.toString()))
            if (academicWritingStyle == "") {
                AnalyticsHelper.getInstance().logEvent("event_app_create_no_heading", null)
            } else if (academicWritingStyle == "& add \"keep the standard writing structure (Title, Introduction, Literature review, methodology, results, discussion, conclusion etc.)\"") {
                AnalyticsHelper.getInstance().logEvent("event_app_create_standard_heading", null)
            } else {
                AnalyticsHelper.getInstance().logEvent("event_app_create_creative_heading", null)
            }
            var prompt = ""
            // Only a "Short" request is sent as "short_academic". "Medium" and "Long" keep
            // "academic_outline", and their prompt also gets "keep length" followed by the length
            // name.
            var contentType = "academic_outline"
            if (lengthType == "Short") {
                // pdfText sits right after the key points and is empty when no file has been read.
                // A file whose extraction is still running adds nothing yet.
                prompt =
                    "do a academic writing on ${etText.text}  & key points are ${etKeyPoint.text} ${pdfText}  & keep the academic level (${academicLevel}) ${academicWritingStyle} & keep the type  ${acSelectType.text}  & keep the tone ${acSelectTone.text}  & keep the language ${acSelectLanguage.text}  & don't add any website in citations or references especially under retrieved from."
                contentType = "short_academic"
            } else {
                prompt =
                    "do a academic writing on ${etText.text}  & key points are ${etKeyPoint.text} ${pdfText}  & keep the academic level (${academicLevel}) ${academicWritingStyle} & keep the type  ${acSelectType.text}  & keep the tone ${acSelectTone.text}  & keep the language ${acSelectLanguage.text}  & keep length ${lengthType}  & don't add any website in citations or references especially under retrieved from."
            }
            // Any citation choice other than the literal "No Citation" appends a reference clause.
            // With chapter 6, it asks for a "6 reference list" in the selected format.
            if (acSelectCitation.text.toString() != "No Citation") {
                prompt += " After completing your writing, create $chapter" + " reference list using ${acSelectCitation.text} format. Include all sources cited in your text, even if you haven't used all the provided sources.\"\n"
            }

            // The receiving activity reads these extra keys by name, so renaming any key breaks
            // the handoff.
            val intent = Intent(mActivity, OutlineActivity::class.java)
            intent.putExtra("prompt", prompt)
            intent.putExtra("contentType", contentType)
            intent.putExtra("header", "Your Academic")
            intent.putExtra("length_type", lengthType)
            intent.putExtra("topic", etText.text.toString())
            intent.putExtra("language", acSelectLanguage.text.toString())
            startActivity(intent)
            // Only a "Long" request finishes the host activity. For "Short" and "Medium", this
            // screen stays on the back stack.
            if (lengthType == "Long") {
                mActivity.finish()
            }
        }
    }

    /**
     * The first entry of each string array is the default. Clearing the hints keeps the floating
     * label from overlapping the preset text.
     */
    private fun setDefaultMenuValues() {
        acSelectTone.setText(toneArray[0])
        acSelectLanguage.setText(languageArray[0])
        acSelectType.setText(typeArray[0])
        acSelectCitation.setText(citationArray[0])
        academicLevel = "Undergraduate"
        tilToneMenu.hint = ""
        tilCitationMenu.hint = ""
        tilTypeMenu.hint = ""
        tilLanguageMenu.hint = ""
    }

    /**
     * The watcher only ever removes the end drawable. It is added once in init, so a single
     * instance serves the whole life of the view.
     */
    private fun setDrawableVisibility() {
        etText.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            0,
            0,
            0
        )
        etText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    etText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        0,
                        0,
                        0
                    )
                }
            }
        })
    }

    private fun setEditTextFocus() {
        etText.onFocusChangeListener =
            View.OnFocusChangeListener { _, _ -> }
    }

    /**
     * Three options with matching titles, descriptions and icons are given to OutlineAdapter by
     * index. The three lists must stay the same length and in the same order as the when below.
     */
    private fun setOutlineAdapter() {
        rvOutline.layoutManager = LinearLayoutManager(mActivity)
        rvOutline.setHasFixedSize(true)
        rvOutline.isNestedScrollingEnabled = false
        val outlineType: MutableList<String> =
            mutableListOf("No Heading", "Standard headings", "Creative headings")
        val desOutlineType: MutableList<String> = mutableListOf(
            "",
            "Add standard headings (Introduction, Methods, Results etc.)",
            "AI will generate headings based on your document prompt"
        )
        val image: MutableList<Int> = mutableListOf(
            R.drawable.ic_no_outline,
            R.drawable.ic_standard_outline,
            R.drawable.ic_creative_outline
        )
        outlineAdapter =
            OutlineAdapter(outlineType, desOutlineType, image, object :
                OutlineAdapter.OnAcademicOutlineSelectedListener {
                override fun onOutlineSelected(position: Int) {
                        // Position 0 clears the style, position 1 adds the standard-structure
                        // instruction, and every other position adds the creative-headings
                        // instruction.
                        when(position){
                        0 -> academicWritingStyle = ""
                        1 -> academicWritingStyle = "& add \"keep the standard writing structure (Title, Introduction, Literature review, methodology, results, discussion, conclusion etc.)\""
                        else -> academicWritingStyle = "& add \"Creative Headings\""
                    }
                }
            })
        rvOutline.adapter = outlineAdapter
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setScrollInTextInput() {
        // While the topic field has focus, the parent is asked not to intercept touches, so
        // dragging scrolls the field's own text rather than the page.
        etText.setOnTouchListener { v, event ->
            if (etText.hasFocus()) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_SCROLL -> {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                        // A scroll action hands interception back to the parent and consumes the
                        // event. All other events return false, so the field still handles them
                        // normally.
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
    }

    /**
     * Positions 0 to 2 map to Short, Medium and Long and to their word-count labels. The click
     * handler indexes both lists with the same position.
     */
    private fun setStoryAdapter() {
        rvStoryLength = view.findViewById(R.id.rvStoryLength)
        val lengthType: MutableList<String> = mutableListOf("Short", "Medium", "Long")
        val storyLength: MutableList<String> = mutableListOf("1800 Words", "10000 Words", "20000 Words+")
        storyLengthAdapter = StoryLengthAdapter(mActivity, storyLength, lengthType, object :
            RecyclerViewClickListener {
            override fun onClick(pos: Int) {
                if (pos == 0) {
                    AnalyticsHelper.getInstance().logEvent("event_app_create_short_pressed", null)
                } else if (pos == 1) {
                    AnalyticsHelper.getInstance().logEvent("event_app_create_medium_pressed", null)
                } else {
                    AnalyticsHelper.getInstance().logEvent("event_app_create_long_pressed", null)
                }
                // For "advance" users, the tap updates length and lengthType, and the button text
                // changes to show whether a short piece or a full write is coming.
                if (sharedPref.productID().equals("advance")) {
                    length = storyLength[pos]
                    this@AcademicFrag.lengthType = lengthType[pos]
                    if (this@AcademicFrag.lengthType != "Short") {
                        rlGenerationBtn.text = "Write for me"
                    } else {
                        rlGenerationBtn.text = "Generate Academic"
                    }
                } else {
                    // Other users tapping Medium or Long get the keyboard closed and are sent to
                    // subscription. A Short tap changes nothing, because lengthType is already
                    // "Short".
                    if (lengthType[pos] != "Short") {
                        closeKeyboard(mActivity, etText)
                        closeKeyboard(mActivity, etKeyPoint)
                        Toast.makeText(activity, "Buy Advance Premium Plans to use these features", Toast.LENGTH_LONG).show()
                        Utils.startActivityWithIntent(mActivity,  SubscriptionActivity::class.java, "advance")
                    }
                }
            }
        })
        rvStoryLength.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false)
        rvStoryLength.adapter = storyLengthAdapter
    }

    /**
     * Dispatches on view ID. Unknown IDs fall through with no effect.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.acSelectTone -> {
                // Each menu opens a new BtmSheetFrag with its array and a key name. The sheet
                // reports back to onItemSelected with that key.
                val tone = BtmSheetFrag(toneArray.toList(), "tone")
                tone.setListener(this)
                tone.show(
                    parentFragmentManager, "MyBottomSheetFragment"
                )
            }
            R.id.acSelectLanguage -> {
                val lang = BtmSheetFrag(languageArray.toList(), "language")
                lang.setListener(this)
                lang.show(
                    parentFragmentManager, "MyBottomSheetFragment"
                )
            }
            R.id.acSelectCitation -> {
                val citation = BtmSheetFrag(citationArray.toList(), "citation")
                citation.setListener(this)
                citation.show(
                    parentFragmentManager, "MyBottomSheetFragment"
                )
            }
            R.id.acSelectType -> {
                val type = BtmSheetFrag(typeArray.toList(), "type")
                type.setListener(this)
                type.show(
                    parentFragmentManager, "MyBottomSheetFragment"
                )
            }
            // Only reachable for non-"advance" users, because init turns off clickability for
            // "advance" ones.
            R.id.txtNoChapter -> {
                AnalyticsHelper.getInstance().logEvent("event_app_slider_text_pressed", null)
                Toast.makeText(mActivity, "Buy Advance Premium Plans to use these features", Toast.LENGTH_SHORT).show()
                closeKeyboard(mActivity, etText)
                closeKeyboard(mActivity, etKeyPoint)
                Utils.startActivityWithIntent(mActivity, SubscriptionActivity::class.java, "advance")
            }
            R.id.imgSliderPro -> {
                AnalyticsHelper.getInstance().logEvent("event_app_slider_icon_pressed", null)
                Toast.makeText(mActivity, "Buy Advance Premium Plans to use these features", Toast.LENGTH_SHORT).show()
                closeKeyboard(mActivity, etText)
                closeKeyboard(mActivity, etKeyPoint)
                Utils.startActivityWithIntent(mActivity, SubscriptionActivity::class.java, "advance")
            }
            R.id.rlKeyPoint -> {
                openKeyBoard(etKeyPoint)
            }
            R.id.llFileUpload -> {
                AnalyticsHelper.getInstance().logEvent("event_app_pdf_upload_pressed", null)
                firebaseStorageHelper.selectPdfFile(this)
            }

            R.id.imgClose -> {
                // Clearing the file drops its text, keeps the typed key points and brings back the
                // upload tile.
                pdfText = ""
                rlPdfCross.visibility = View.GONE
                llFileUpload.visibility = View.VISIBLE
            }
            // The counts come from SharedPref. For example, a limit of 5 with 5 used gives 0,
            // which blocks generation. Non-premium users are sent to the basic plan, and premium
            // users only get a toast.
            R.id.rlGenerationBtn -> {
                AnalyticsHelper.getInstance().logEvent("event_app_btn_gen_pressed", null)
                val totalCoinsAvailable: Long = sharedPref.dailyCountLimit() - sharedPref.dailyUsedCount()
                if (totalCoinsAvailable <= 0) {
                    AnalyticsHelper.getInstance().logEvent("event_app_count_exhaust", null)
                    if (!sharedPref.isPremium()) {
                        Toast.makeText(mActivity, "Your Daily Count Expired. Buy Premium to Continue!", Toast.LENGTH_SHORT).show()
                        closeKeyboard(mActivity, etText)
                        closeKeyboard(mActivity, etKeyPoint)
                        Utils.startActivityWithIntent(mActivity, SubscriptionActivity::class.java, "basic")
                    } else {
                        Toast.makeText(mActivity, "Your Daily Count Expired. Please Comeback tomorrow!", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    manageRedirection()
                }
            }
            R.id.rlTopic -> {
                openKeyBoard(etText)
            }
            // The interstitial is requested before the activity finishes.
            R.id.imgBackHeader -> {
                AdUtils.showInterstitialAd(mActivity)
                mActivity.finish()
            }
            // Each level tile sets academicLevel, gives its own tile the selected background with
            // white text, and resets the other three to unselected with black text.
            R.id.llUndergrad -> {
                academicLevel = "Undergraduate"
                llUndergrad.setBackgroundResource(R.drawable.bg_levels_select)
                txtUndergrad.setTextColor(Color.WHITE)
                llPhd.setBackgroundResource(R.drawable.bg_levels_unselect)
                txtPhd.setTextColor(Color.BLACK)
                llMasters.setBackgroundResource(R.drawable.bg_levels_unselect)
                txtMasters.setTextColor(Color.BLACK)
                llHighSchool.setBackgroundResource(R.drawable.bg_levels_unselect)
                txtHighSchool.setTextColor(Color.BLACK)
            }
            R.id.llPhd -> {
                academicLevel = "PhD"
                llUndergrad.setBackgroundResource(R.drawable.bg_levels_unselect)
                txtUndergrad.setTextColor(Color.BLACK)
                llPhd.setBackgroundResource(R.drawable.bg_levels_select)
                txtPhd.setTextColor(Color.WHITE)
                llMasters.setBackgroundResource(R.drawable.bg_levels_unselect)
                txtMasters.setTextColor(Color.BLACK)
                llHighSchool.setBackgroundResource(R.drawable.bg_levels_unselect)
                txtHighSchool.setTextColor(Color.BLACK)
            }
            R.id.llMasters -> {
                // The curly apostrophe in this value is what the analytics replacement in
                // manageRedirection looks for.
                academicLevel = "Master’s"
                llUndergrad.setBackgroundResource(R.drawable.bg_levels_unselect)
                txtUndergrad.setTextColor(Color.BLACK)
                llPhd.setBackgroundResource(R.drawable.bg_levels_unselect)
                txtPhd.setTextColor(Color.BLACK)
                llMasters.setBackgroundResource(R.drawable.bg_levels_select)
                txtMasters.setTextColor(Color.WHITE)
                llHighSchool.setBackgroundResource(R.drawable.bg_levels_unselect)
                txtHighSchool.setTextColor(Color.BLACK)
            }
            R.id.llHighSchool -> {
                academicLevel = "High School"
                llUndergrad.setBackgroundResource(R.drawable.bg_levels_unselect)
                txtUndergrad.setTextColor(Color.BLACK)
                llPhd.setBackgroundResource(R.drawable.bg_levels_unselect)
                txtPhd.setTextColor(Color.BLACK)
                llMasters.setBackgroundResource(R.drawable.bg_levels_unselect)
                txtMasters.setTextColor(Color.BLACK)
                llHighSchool.setBackgroundResource(R.drawable.bg_levels_select)
                txtHighSchool.setTextColor(Color.WHITE)
            }
        }
    }

    /**
     * Logs the screen view, then inflates the layout into the view field before init reads from
     * it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AnalyticsHelper.getInstance().logEvent("event_app_academic_create_shown", null)
        view = inflater.inflate(R.layout.fragment_academic, container, false)
        init()
        return view
    }

    /**
     * dropDownName must match a key passed to BtmSheetFrag in onClick. Any other key is ignored.
     * Only the menu text changes, and the prompt reads it later.
     */
    override fun onItemSelected(item: String, dropDownName: String) {
        when (dropDownName) {
            "type" -> {
                acSelectType.setText(item)
            }
            "citation" -> {
                acSelectCitation.setText(item)
            }
            "tone" -> {
                acSelectTone.setText(item)
            }
            "language" -> {
                acSelectLanguage.setText(item)
            }
        }
    }

    override fun onResume() {
        // The slider display is reset to chapter on every resume, so a value dragged before the
        // subscription screen opened goes back to the one that the prompt sends.
        sliderCNumber.value = chapter.toFloat()
        // The label is read back from the slider, so it shows the same value that was just
        // restored from chapter.
        txtNumber.text = sliderCNumber.value.toInt().toString()
        super.onResume()
    }

    override fun onUploadFailure(exception: Exception) {

    }

    override fun onUploadSuccess(downloadUrl: String, metadata: StorageMetadata) {

    }
}
