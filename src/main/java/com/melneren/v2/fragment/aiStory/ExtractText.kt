package com.melneren.v2.fragment.aiStory

import android.app.Activity
import android.net.Uri
import android.os.AsyncTask

import com.melneren.v2.utilities.Utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Puts the PDF's text into the story screen's pdfText on the main thread. */
suspend fun extractPdfText(fragment: StoryFrag, uri: Uri) {
    val text = Utils.extractTextFromPdf(fragment.requireActivity(), uri)
    withContext(Dispatchers.Main) { fragment.pdfText = text }
}

/** Puts the DOCX's text into the story screen's pdfText on the main thread. */
suspend fun extractDocxText(fragment: StoryFrag, uri: Uri) {
    val text = Utils.extractTextFromDoc(fragment.requireActivity(), uri)
    withContext(Dispatchers.Main) { fragment.pdfText = text }
}

/** Only a text of more than 500 characters is enough to build on; a shorter one gives "". */
private fun enough(text: String) = if (text.length > 500) text else ""

/** Extracts the text of the PDF at the file URI given to execute; onPostExecute gets it. */
open class ExtractPdfText(private val activity: Activity) : AsyncTask<String, Void, String>() {
    var folderName = ""

    override fun doInBackground(vararg params: String): String = enough(Utils.extractTextFromPdf(activity, Uri.parse(params[0])))
}

/** Extracts the text of the DOCX at the file URI given to execute; onPostExecute gets it. */
open class ExtractDocText(private val activity: Activity) : AsyncTask<String, Void, String>() {
    override fun doInBackground(vararg params: String): String = enough(Utils.extractTextFromDoc(activity, Uri.parse(params[0])))
}
