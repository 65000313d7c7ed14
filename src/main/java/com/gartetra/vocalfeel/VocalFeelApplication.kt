package com.gartetra.vocalfeel

import android.app.Application
import com.google.android.vending.expansion.downloader.Helpers
import com.gartetra.vocalfeel.corelogic.XAPKFile

class VocalFeelApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // Reading instance before this point throws UninitializedPropertyAccessException.
        instance = this
    }

    /**
     * True only when every listed file exists with its exact byte size. An empty list gives true.
     */
    fun expansionFilesDelivered(): Boolean {
        for (xf: XAPKFile in xAPKS) {
            val fileName: String =
                Helpers.getExpansionAPKFileName(this, xf.isMain, xf.fileVersion)
            val fileExists: Boolean =
                Helpers.doesFileExist(this, fileName, xf.fileSize, false)
            if (!fileExists) {
                return false
            }
        }
        return true
    }

    companion object {
        lateinit var instance: VocalFeelApplication
            private set

        val xAPKS: Array<XAPKFile> = arrayOf(
            XAPKFile(
                true,  // true signifies a main file
                10,  // the version of the APK that the file was uploaded against
                275726552 // the length of the file in bytes
            )
        )
    }
}
