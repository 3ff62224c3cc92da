/*
 * Helpers shared by the screens: starting activities, copying and sharing text with an analytics
 * event, reading a picked file's size and name, and extracting text from PDF and DOCX files. Both
 * extractors run through withLoaderRemoved, which turns any failure into an empty string and posts
 * removal of the outline loader to the main thread in its finally block, so a caller that showed
 * the loader does not need to close it.
 */
package com.melneren.v2.utilities

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.Toast

import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import com.v2.analytics.AnalyticsHelper
import com.v2.utilities.CmnUtils

import java.util.zip.ZipInputStream

object Utils {
    /** Starts [cls] with [value] as its "intent_value" extra. */
    fun startActivityWithIntent(activity: Activity, cls: Class<*>, value: String) {
        activity.startActivity(Intent(activity, cls).putExtra("intent_value", value))
    }

    fun startActivity(activity: Activity, cls: Class<*>, finishCurrent: Boolean) {
        activity.startActivity(Intent(activity, cls))
        if (finishCurrent) activity.finish()
    }

    fun copyText(activity: Activity, text: String, event: String) {
        AnalyticsHelper.getInstance().logEvent(event, null)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("result", text))
        Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show()
    }

    fun shareText(activity: Activity, text: String, event: String) {
        AnalyticsHelper.getInstance().logEvent(event, null)
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(intent, "Share"))
    }

    /**
     * Reads one column of the first row; a null cursor, no rows or a null value all give null.
     */
    private fun <T> openableColumn(context: Context, uri: Uri, column: String, read: (android.database.Cursor, Int) -> T): T? =
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) read(cursor, 0) else null
        }

    /** The file's size in megabytes, to two decimals. */
    fun getFileSizeFromUri(context: Context, uri: Uri): Double {
        val bytes = openableColumn(context, uri, OpenableColumns.SIZE) { c, i -> c.getLong(i) } ?: 0L
        // Multiplying by 100 before rounding keeps two decimals: 1,572,864 bytes gives 150 and
        // then 1.5, and an unknown size gives 0.0.
        return Math.round(bytes * 100 / (1024.0 * 1024.0)) / 100.0
    }

    /**
     * Falls back to the URI's last path segment when the provider gives no name.
     */
    fun getFileNameFromUri(context: Context, uri: Uri): String? =
        openableColumn(context, uri, OpenableColumns.DISPLAY_NAME) { c, i -> c.getString(i) } ?: uri.lastPathSegment

    /** The PDF's text, "" when it has none; the outline loader goes on the main thread. */
    fun extractTextFromPdf(context: Context, uri: Uri): String = withLoaderRemoved {
        val reader = PdfReader(context.contentResolver.openInputStream(uri))
        // Pages are numbered from 1 and their texts are joined with line breaks; the reader is
        // closed even when extraction throws.
        try {
            (1..reader.numberOfPages).joinToString("\n") { PdfTextExtractor.getTextFromPage(reader, it) }.trim()
        } finally {
            reader.close()
        }
    }

    /** The DOCX's text (its word/document.xml), "" when it has none; the outline loader goes as above. */
    fun extractTextFromDoc(context: Context, uri: Uri): String = withLoaderRemoved {
        ZipInputStream(context.contentResolver.openInputStream(uri)).use { zip ->
            var xml = ""
            while (true) {
                val entry = zip.nextEntry ?: break
                // Every entry is walked, but only word/document.xml is kept.
                if (entry.name == "word/document.xml") xml = zip.readBytes().toString(Charsets.UTF_8)
            }
            // Paragraph ends become line breaks before the tags are stripped. &amp; is unescaped
            // last, so "&amp;lt;" ends as the text "&lt;" and not as "<".
            xml.replace("</w:p>", "\n").replace(Regex("<[^>]+>"), "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&").trim()
        }
    }

    private fun withLoaderRemoved(extract: () -> String): String =
        try {
            extract()
        } catch (e: Exception) {
            ""
        } finally {
            Handler(Looper.getMainLooper()).post { CmnUtils.removeOutlineDialog() }
        }
}
