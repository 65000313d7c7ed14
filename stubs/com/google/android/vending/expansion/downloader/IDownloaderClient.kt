/*
 * Stand-in for the APK expansion downloader library's client interface: the states the stand-in
 * service reports and the callbacks the app's downloader screen implements.
 */
package com.google.android.vending.expansion.downloader

interface IDownloaderClient {
    fun onDownloadStateChanged(newState: Int)
    fun onDownloadProgress(progress: DownloadProgressInfo)

    companion object {
        const val STATE_IDLE = 1
        const val STATE_CONNECTING = 3
        const val STATE_DOWNLOADING = 4
        const val STATE_COMPLETED = 5
        const val STATE_FAILED_UNLICENSED = 15
        const val STATE_FAILED = 19
    }
}

/** Bytes downloaded so far of the total. */
class DownloadProgressInfo(val overallTotal: Long, val overallProgress: Long)

/** A client's connection to the download service. */
interface IStub {
    fun connect(context: android.content.Context)
    fun disconnect(context: android.content.Context)
}
