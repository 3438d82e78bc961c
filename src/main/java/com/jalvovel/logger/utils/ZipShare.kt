/*
 * Offers an existing zip file to other apps through the system share chooser and reports whether
 * the chooser was started; a missing file or any exception yields false.
 */
package com.jalvovel.logger.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

object ZipShare {
    private const val TAG = "ZipShare"

    /** 通过 FileProvider 分享 zip 文件 */
    fun shareZip(context: Context, file: File): Boolean {
        if (!file.exists()) {
            Log.w(TAG, "zip not found: ${file.absolutePath}")
            return false
        }
        return try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths, which lands in the catch below.
            val uri: Uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "分享项目 ZIP").apply {
                // Needed when context is not an Activity; the read grants on both intents let the
                // receiving app open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(chooser)
            Log.d(TAG, "share chooser opened: ${file.name}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "share failed: ${e.message}", e)
            false
        }
    }
}
