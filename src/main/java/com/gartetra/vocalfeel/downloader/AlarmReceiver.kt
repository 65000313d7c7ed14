/*
 * Receives the downloader's alarm and hands control back to the download service.
 */
package com.gartetra.vocalfeel.downloader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller

/**
 * Restarts the download service when the downloader's alarm fires.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // No PendingIntent is given here; the call starts the service only if the downloader finds
        // a download is still needed.
        DownloaderClientMarshaller.startDownloadServiceIfRequired(context, null, DownloaderService::class.java)
    }
}
