/*
 * Subclasses the expansion-file downloader service from the Android expansion library and supplies
 * the public key, salt and alarm receiver class that the base class asks for through these
 * overrides.
 */
package com.gartetra.vocalfeel.downloader

class DownloaderService : com.google.android.vending.expansion.downloader.impl.DownloaderService() {
    override fun getPublicKey(): String {
        return BASE64_PUBLIC_KEY
    }

    override fun getSALT(): ByteArray {
        return SALT
    }

    override fun getAlarmReceiverClassName(): String {
        return AlarmReceiver::class.java.name
    }

    companion object {
        private val BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY"
        private val SALT = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    }
}
