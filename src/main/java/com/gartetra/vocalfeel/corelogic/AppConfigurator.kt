/*
 * Collects app-wide constants in a companion object: sample rate, FFT rate, how session folders
 * and recording files are named, polling interval, layout gap, a billing key and subscription
 * store pages.
 */
package com.gartetra.vocalfeel.corelogic

class AppConfigurator {
    companion object {
        val SAMPLE_RATE = 44100
        val DESIRED_FFT_RATE = 20f
        val SESSIONS_DIRECTORY_NAME = "VocalFeelSessions"

        val POLL_INTERVAL = 200L
        val STANDARD_GAP_WIDTH = 16
        val FILE_DATE_FORMAT = "dd-MM-yyyy-HH-mm-ss"
        val FILE_PREFIX = "recording-"
        val FILE_EXTENSION = "wav"
        var BASE_64_ENCODED_PUBLIC_KEY =
            "YOUR_BASE64_ENCODED_PUBLIC_KEY"

        val instance = AppConfigurator()
        const val PLAY_STORE_SUBSCRIPTION_URL =
            "https://play.google.com/store/account/subscriptions"
        /**
         * Format string whose two %s slots take the sku, then the package name.
         */
        const val PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL =
            "https://play.google.com/store/account/subscriptions?sku=%s&package=%s"

        val LOCKED_TUTORIAL_INDEX = 2
    }
    val subscriptionAmount: Float
        get() = 9.99f
}
