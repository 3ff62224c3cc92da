package com.melneren.v2

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns


import com.ai.app.lib_main_android_v2.R
import com.melneren.v2.activity.ModuleActivity
import com.sun.net.httpserver.HttpServer
import com.v2.utilities.CmnUtils

import org.junit.After

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.LanguageModelServer

import java.io.File

/** Removes the loaders that a test leaves, since CmnUtils keeps them across tests. */
open class ScreenTest {
    @After
    fun removeLoaders() {
        shadowOf(Looper.getMainLooper()).idle()
        CmnUtils.removeOutlineDialog()
        CmnUtils.dismissHistoryLoader()
    }
}

/** Runs the main looper until [done] holds, for work that comes back from other threads. */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("condition not met in time")
}

/** Whether [module] has read its session: its chapters and session load apart, and its clicks need both. */
fun sessionLoaded(module: ModuleActivity) =
    ModuleActivity::class.java.getDeclaredField("currentHistoryDetails").apply { isAccessible = true }.get(module) != null

/** The language-model stand-in on the port that the app's model_base_url setting names. */
fun startModelServer(): HttpServer =
    LanguageModelServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.model_base_url)).port)

/** A document picker's provider: content://picked/<absolute path>, typed by the file's extension. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = when (uri.path!!.substringAfterLast('.')) {
        "pdf" -> "application/pdf"
        else -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    }
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        (p ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).let { columns ->
            val file = File(uri.path!!)
            MatrixCursor(columns).apply { addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name }) }
        }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    companion object {
        fun uriOf(file: File): Uri {
            Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
            return Uri.parse("content://picked" + file.absolutePath)
        }
    }
}
