/*
 * Gate screen for the expansion file: it ends at once when the file is present, and otherwise
 * starts the download service and binds a client stub to it. The stub connects while the activity
 * is started and delivers the service's callbacks to onDownloadStateChanged and
 * onDownloadProgress, which update the text and progress bar.
 */
package com.gartetra.vocalfeel.downloader

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.VocalFeelApplication
import com.google.android.vending.expansion.downloader.DownloadProgressInfo
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.google.android.vending.expansion.downloader.IStub

/**
 * Downloads the expansion file that holds the exercise videos, showing the state and progress
 * that the download service reports. Finishes at once when the file is already delivered.
 */
class DownloaderActivity : AppCompatActivity(), IDownloaderClient {

    /**
     * Stays null when onCreate finishes early, which is why onStart and onStop use safe calls.
     */
    private var downloaderClientStub: IStub? = null
    private lateinit var statusTextView: TextView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves the lateinit views unset, which is safe only because finish()
        // means no callbacks ever update them.
        if (VocalFeelApplication.instance.expansionFilesDelivered()) {
            finish()
            return
        }
        setContentView(R.layout.activity_downloader)
        statusTextView = findViewById(R.id.text_download_status)
        progressBar = findViewById(R.id.progress_download)

        // The service's notification brings the user back here
        val notifierIntent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 0, and FLAG_IMMUTABLE
        // keeps the receiver of the intent from changing it.
        val pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The stub below is created whether or not the service had to start.
        DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, DownloaderService::class.java)
        downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloaderService::class.java)
    }

    override fun onStart() {
        super.onStart()
        // Progress callbacks arrive only between connect and disconnect, while the activity is
        // started.
        downloaderClientStub?.connect(this)
    }

    override fun onStop() {
        downloaderClientStub?.disconnect(this)
        super.onStop()
    }

    override fun onDownloadStateChanged(newState: Int) {
        // States not listed here show the unknown text.
        statusTextView.setText(when (newState) {
            IDownloaderClient.STATE_CONNECTING -> R.string.download_state_connecting
            IDownloaderClient.STATE_DOWNLOADING -> R.string.download_state_downloading
            IDownloaderClient.STATE_COMPLETED -> R.string.download_state_completed
            IDownloaderClient.STATE_FAILED_UNLICENSED -> R.string.download_state_failed_unlicensed
            IDownloaderClient.STATE_FAILED -> R.string.download_state_failed
            else -> R.string.download_state_unknown
        })
    }

    override fun onDownloadProgress(progress: DownloadProgressInfo) {
        // Byte counts are shifted to KiB so they fit an Int: 1,073,741,824 bytes become 1,048,576.
        progressBar.max = (progress.overallTotal shr 10).toInt()
        progressBar.progress = (progress.overallProgress shr 10).toInt()
    }
}
