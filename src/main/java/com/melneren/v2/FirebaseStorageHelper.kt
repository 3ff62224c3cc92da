/*
 * Starts a document picker limited to PDF and DOCX files. Below API level 33, when reading
 * external storage is not granted yet, selectPdfFile only requests that permission through
 * permissionLauncher and opens no picker on that call. Otherwise it launches the picker through
 * pdfSelectLauncher, and the picked file goes to whatever handles that launcher's result.
 */
package com.melneren.v2

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

import com.google.firebase.storage.StorageMetadata

/** Picks a PDF or DOCX for the create screens, asking for storage access first where needed. */
class FirebaseStorageHelper(
    private val activity: Activity,
    private val pdfSelectLauncher: ActivityResultLauncher<Intent>,
    private val permissionLauncher: ActivityResultLauncher<String>
) {
    interface FirebaseStorageCallback {
        fun onUploadSuccess(downloadUrl: String, metadata: StorageMetadata)
        fun onUploadFailure(exception: Exception)
    }

    fun selectPdfFile(callback: FirebaseStorageCallback) {
        if (Build.VERSION.SDK_INT < 33 &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            pdfSelectLauncher.launch(
                Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                )
            )
        }
    }
}
