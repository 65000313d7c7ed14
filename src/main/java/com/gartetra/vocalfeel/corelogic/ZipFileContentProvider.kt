package com.gartetra.vocalfeel.corelogic

import android.net.Uri
import com.google.android.vending.expansion.zipfile.APEZProvider

/* Serves the exercise videos out of the main expansion file */
class ZipFileContentProvider : APEZProvider() {

    override fun getAuthority(): String = AUTHORITY

    companion object {
        const val AUTHORITY = "com.gartetra.vocalfeel.corelogic.ZipFileContentProvider"

        /* The URI of the video entry <name>.mp4 */
        fun buildUri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name.mp4")
    }
}
