/*
 * Stand-in for the APK expansion downloader library's download service. Before a download it asks
 * the licence check, whose stand-in always refuses: the download then ends in the unlicensed
 * failure state, reported to every connected client.
 */
package com.google.android.vending.expansion.downloader.impl

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback

abstract class DownloaderService : Service() {
    abstract fun getPublicKey(): String
    abstract fun getSALT(): ByteArray
    abstract fun getAlarmReceiverClassName(): String

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        report(IDownloaderClient.STATE_CONNECTING)
        LicenseChecker(this, getPublicKey(), getSALT()).checkAccess(object : LicenseCheckerCallback {
            override fun dontAllow(reason: Int) {
                report(IDownloaderClient.STATE_FAILED_UNLICENSED)
                stopSelf(startId)
            }
        })
        return START_NOT_STICKY
    }

    companion object {
        private val clients = mutableListOf<IDownloaderClient>()
        private var state = IDownloaderClient.STATE_IDLE

        fun connect(client: IDownloaderClient) {
            clients.add(client)
            client.onDownloadStateChanged(state)
        }

        fun disconnect(client: IDownloaderClient) {
            clients.remove(client)
        }

        private fun report(newState: Int) {
            state = newState
            clients.toList().forEach { it.onDownloadStateChanged(newState) }
        }
    }
}
