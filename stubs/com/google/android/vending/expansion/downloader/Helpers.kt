/*
 * Stand-in for the APK expansion downloader library's Helpers (served by no registry): only the
 * members the app calls, doing their real work on the app's OBB folder.
 */
package com.google.android.vending.expansion.downloader

import android.content.Context
import android.os.Environment
import java.io.File

object Helpers {
    /** main.<version>.<package>.obb, or patch.… for a patch file. */
    @JvmStatic
    fun getExpansionAPKFileName(c: Context, mainFile: Boolean, versionCode: Int): String =
        (if (mainFile) "main." else "patch.") + versionCode + "." + c.packageName + ".obb"

    /** The app's OBB folder: Android/obb/<package> on the external storage. */
    @JvmStatic
    fun generateSaveFileName(c: Context, fileName: String): String =
        File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.packageName + "/" + fileName).path

    /** True when the file lies in the OBB folder with exactly fileSize bytes. */
    @JvmStatic
    fun doesFileExist(c: Context, fileName: String, fileSize: Long, deleteFileOnMismatch: Boolean): Boolean {
        val file = File(generateSaveFileName(c, fileName))
        if (file.exists()) {
            if (file.length() == fileSize) return true
            if (deleteFileOnMismatch) file.delete()
        }
        return false
    }
}
