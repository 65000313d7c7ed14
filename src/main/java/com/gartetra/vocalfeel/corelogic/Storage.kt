/*
 * Manages where recordings are stored: finished ones go in a "recordings" folder under the app's
 * external music directory, and the one being captured goes in a temporary file in the app data
 * directory or the external cache. getNewFile builds a timestamped name and relies on getFile to
 * avoid overwriting an existing file by appending a counter. scan lists candidate recordings, open
 * appends to a file after creating its parent directory, and move copies a file and then deletes
 * the source. Permission checks go through ContextCompat against the held context.
 */
package com.gartetra.vocalfeel.corelogic

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.os.StatFs
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class Storage (context: Context) {

    var context: Context
    private val fileExtension: String = AppConfigurator.FILE_EXTENSION

    init {
        this.context = context
    }

    companion object {
        /**
         * isExternalStoragePermitted passes only when every entry here is granted.
         */
        val PERMISSIONS = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Only a dot after the first character splits the name, so ".hidden" stays ".hidden" and
         * "a.b.wav" gives "a.b".
         */
        fun getNameNoExt(f: File):String {
            var n = f.getName()
            val i = n.lastIndexOf('.')
            if (i > 0) n = n.substring(0, i)

            return n
        }

        /**
         * Returns the text after the last dot, or an empty string when there is no dot or the only
         * dot starts the name; "a.b.wav" gives "wav".
         */
        fun getExt(f: File): String {
            val n = f.getName()
            val i = n.lastIndexOf('.')

            var s = ""
            if (i > 0)
                s = n.substring(i + 1)

            return s
        }

        const val RECORDINGS = "recordings"
        /* Temporal recording file */
        const val TMP_REC = "recorind.data"
    }

    /**
     * Returns false at the first permission that is not granted; an empty array yields true.
     */
    private fun permitted(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            val r = ContextCompat.checkSelfPermission(context, permission)
            if (r != PackageManager.PERMISSION_GRANTED)
                return false
        }
        return true
    }

    private fun getLocalStorage(): File {
        return File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), RECORDINGS)
    }

    fun isLocalStorageEmpty(): Boolean {
        // a missing directory counts as empty
        return getLocalStorage().listFiles()?.isEmpty() ?: true
    }

    fun isExternalStoragePermitted(): Boolean {
        return permitted(PERMISSIONS)
    }

    /**
     * True when the temp file exists in either location, because getTempRecording returns an
     * existing file before choosing by free space.
     */
    fun recordingPending(): Boolean {
        return getTempRecording().exists()
    }

    private fun getStoragePath(): File {
        return getLocalStorage()
    }

    fun getNewFile(): File {
        val format = SimpleDateFormat(AppConfigurator.FILE_DATE_FORMAT, Locale.getDefault())
        val dateText = format.format(Date())
        val path = getStoragePath()

        // If the directory is missing and cannot be created, this throws instead of returning a
        // path that could not be written.
        if (!path.exists() && !path.mkdirs()) {
            throw RuntimeException("Unable to create: $path")
        }

        // The timestamp alone can repeat within the format's resolution, so getFile adds a counter
        // when the name is taken.
        return getFile(path, AppConfigurator.FILE_PREFIX + dateText, fileExtension)
    }

    fun getFile(file: String): File {
        return File(getStoragePath(), file)
    }

    /**
     * Splits at the last dot the same way getNameNoExt and getExt do, so "take.wav" becomes name
     * "take" and extension "wav" before the collision search.
     */
    fun getFile(parent: File, file: File): File {
        val fileStr = file.getName()
        val dotpos = file.getName().lastIndexOf('.')

        var name: String
        var ext: String
        if (dotpos > 0) {
            name = fileStr.substring(0, dotpos)
            ext = fileStr.substring(dotpos + 1)
        }
        else {
            name = fileStr
            ext = ""
        }

        return getFile(parent, name, ext)
    }

    fun getFile(parent: File, name: String, extension: String?): File {
        val nameBase: String = name
        var name = name
        if (extension != null) {
            name = String.format("%s.%s", name, extension)
        }

        var file = File(parent, name)
        var i = 1
        // Numbering restarts from 1 on the bare name: if "rec.wav" and "rec (1).wav" exist, the
        // result is "rec (2).wav".
        while (file.exists()) {
            name = String.format("%s (%d).%s", nameBase, i, extension)
            file = File(parent, name)
            i += 1
        }

        return file
    }

    fun scan(dir: File): List<File?> {
        val files: MutableList<File?> = ArrayList<File?>()

        val walk = dir.listFiles()
        if (walk != null) {
            for (f in walk) {
                // Empty files are skipped, and the name is lowercased before matching, so with
                // extension "wav" a file named "X.WAV" is included.
                if (f.length() > 0 && f.getName().lowercase(Locale.getDefault())
                .endsWith("." + fileExtension)
                ) {
                    files.add(f)
                }
            }
        }

        return files
    }

    fun getFree(file: File): Long {
        var file = file
        // StatFs needs an existing path, so this climbs to the nearest ancestor that exists, such
        // as the data directory of a temp file not yet created.
        while (!file.exists()) {
            file = file.getParentFile()
        }

        val fs = StatFs(file.path)
        // Free bytes equal block size times available blocks; for example, 4096 × 1000 gives
        // 4,096,000.
        return fs.blockSizeLong * fs.availableBlocksLong
    }


    /* Get the temporal file where incoming audio will be stored */
    fun getTempRecording(): File {
        val internal = File(context.getApplicationInfo().dataDir, TMP_REC)
        if (internal.exists()) return internal

        val external = File(context.getExternalCacheDir(), TMP_REC)
        if (external.exists()) return external

        // When neither file exists, the location with more free space wins, and a tie goes to the
        // external cache.
        if (getFree(internal) > getFree(external)) return internal

        return external
    }

    fun open(file: File): FileOutputStream {
        val dir = file.getParentFile()
        if (dir != null) {
            if (!dir.exists() && !dir.mkdirs()) {
                throw RuntimeException("Unable to create: $dir")
            } else if (!dir.isDirectory()) {
                throw RuntimeException("Target is not a dir: $dir")
            }
        }

        try {
            // Opening with true appends, so a file that already holds data keeps it and new writes
            // go to its end.
            return FileOutputStream(file, true)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    fun delete(file: File): Boolean {
        return file.delete()
    }

    /**
     * Copies in 1024-byte chunks, closing both streams even when the copy fails, and deletes the
     * source only after both streams have closed without an exception.
     */
    fun move(sourceFile: File, destinationFile: File?) {
        try {
            FileInputStream(sourceFile).use { `in` ->
                FileOutputStream(destinationFile).use { out ->
                    val buf = ByteArray(1024)
                    var len = `in`.read(buf)
                    while (len > 0) {
                        out.write(buf, 0, len)
                        len = `in`.read(buf)
                    }
                }
            }

            delete(sourceFile)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

}
