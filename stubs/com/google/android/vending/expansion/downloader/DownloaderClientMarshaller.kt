/*
 * Stand-in for the APK expansion downloader library's client marshaller: it starts the download
 * service and connects clients to the state that service reports, within the app's process.
 */
package com.google.android.vending.expansion.downloader

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.vending.expansion.downloader.impl.DownloaderService

object DownloaderClientMarshaller {
    const val LVL_CHECK_REQUIRED = 1
    const val EXTRA_PENDING_INTENT = "EPI"

    /** Starts the service, which first checks the licence: the result is LVL_CHECK_REQUIRED. */
    @JvmStatic
    fun startDownloadServiceIfRequired(context: Context, notificationClient: PendingIntent?, serviceClass: Class<*>): Int {
        context.startService(Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient))
        return LVL_CHECK_REQUIRED
    }

    @JvmStatic
    fun CreateStub(client: IDownloaderClient, serviceClass: Class<*>): IStub = object : IStub {
        override fun connect(context: Context) = DownloaderService.connect(client)
        override fun disconnect(context: Context) = DownloaderService.disconnect(client)
    }
}
