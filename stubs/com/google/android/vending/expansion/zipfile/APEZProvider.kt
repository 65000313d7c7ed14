/*
 * Stand-in for the APK expansion zip library's content provider: it serves the entries of the
 * main expansion file (main.<versionCode>.<package>.obb in the OBB folder), each URI's path naming
 * an entry.
 */
package com.google.android.vending.expansion.zipfile

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.google.android.vending.expansion.downloader.Helpers
import java.io.File
import java.io.FileNotFoundException
import java.util.zip.ZipFile

abstract class APEZProvider : ContentProvider() {
    abstract fun getAuthority(): String

    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val context = context!!
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        val zip = File(Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, version)))
        if (!zip.exists()) throw FileNotFoundException(zip.path)
        val name = uri.path!!.removePrefix("/")
        val out = File(context.cacheDir, name)
        // This stub copies the entry into the cache folder and opens that copy, so compressed
        // entries work; the library's provider returns a descriptor on the entry's stored,
        // uncompressed bytes inside the obb instead.
        ZipFile(zip).use { file ->
            val entry = file.getEntry(name) ?: throw FileNotFoundException(name)
            file.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
        }
        return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
