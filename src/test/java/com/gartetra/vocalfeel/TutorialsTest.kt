/*
 * Runs the app under Robolectric: the tutorials tab lists chapters, a chapter opens its exercises,
 * and pressing play on an exercise first asks for storage permission and opens the downloader, and
 * later, once the expansion file is in the OBB folder, opens the video player on a content URI.
 * That URI's bytes are read back through the content resolver. The second test starts the
 * downloader service by hand and checks that the refused licence check reaches the status text.
 */
package com.gartetra.vocalfeel

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.lifecycle.ViewModelProvider
import com.gartetra.vocalfeel.corelogic.ZipFileContentProvider
import com.gartetra.vocalfeel.downloader.DownloaderActivity
import com.gartetra.vocalfeel.downloader.DownloaderService
import com.gartetra.vocalfeel.ui.VideoPlayerActivity
import com.gartetra.vocalfeel.ui.tutorial.TutorialDetailsFragment
import com.gartetra.vocalfeel.ui.tutorial.TutorialViewModel
import com.gartetra.vocalfeel.ui.tutorial.TutorialsFragmentDirections
import com.google.android.vending.expansion.downloader.Helpers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class TutorialsTest : AppTest() {

    /**
     * The test reads these same bytes back through the content resolver, so their content does not
     * matter.
     */
    private val video = "not really a video".toByteArray()

    /** Places the main expansion file: a zip holding the video, of exactly the size the app expects. */
    private fun placeExpansionFile() {
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("deep_breath.mp4")); it.write(video) }
        }.toByteArray()
        val expected = VocalFeelApplication.xAPKS[0]
        val file = File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, expected.fileVersion)))
        // RandomAccessFile in rw mode cannot create missing parent folders, so the OBB folder path
        // is made first.
        file.parentFile!!.mkdirs()
        // Leading zero padding, then the zip, so the file's length is exactly fileSize; ZipFile
        // finds the archive from its end record, so the padding is skipped. For example, fileSize
        // 1000 and a 200-byte zip give setLength(800), and the zip then fills bytes 800 to 999.
        RandomAccessFile(file, "rw").use {
            it.setLength(expected.fileSize - zip.size)
            it.seek(expected.fileSize - zip.size)
            it.write(zip)
        }
    }

    @Test
    fun chaptersOpenTheirExercisesWhichPlayFromTheExpansionFileOrDownloadIt() {
        val main = launchMain(R.id.navigation_tutorials)
        val chapters = rows(currentFragment(main).requireView(), R.id.recycler_view_tutorials)
        assertEquals(listOf("Breathing", "Warm up", "Resonance"), chapters.map { it.findViewById<TextView>(R.id.title).text.toString() })
        // Kept before the click because currentFragment returns the details fragment afterwards.
        val tutorials = currentFragment(main)
        chapters[0].performClick()
        // Lets the navigation run before the new current fragment is read.
        idle()
        val details = currentFragment(main) as TutorialDetailsFragment
        // The list left for the chapter drops its view's observers, so none piles up on return
        assertFalse(ViewModelProvider(tutorials).get(TutorialViewModel::class.java).tutorials.hasObservers())
        assertEquals(-1, TutorialsFragmentDirections.actionNavigationTutorialsToTutorialDetailsFragment().tutorialId)
        // Re-reads the rows on each call rather than keeping one list.
        fun exercises() = rows(details.requireView(), R.id.recycler_view_tutorial_exercises)
        assertEquals(listOf("Breathe deeply from the diaphragm.", "Exhale slowly on a steady hiss."),
            exercises().map { it.findViewById<TextView>(R.id.description).text.toString() })

        // No expansion file: the storage permission first, then the downloader
        exercises()[0].findViewById<View>(R.id.playView).performClick()
        // Robolectric records the request but delivers no answer, so the test grants the
        // permissions and calls onRequestPermissionsResult itself, marking each requested
        // permission granted.
        val request = shadowOf(main).lastRequestedPermission
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in request.requestedPermissions)
        grantAll()
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The permission is granted and there is still no expansion file, so the downloader screen
        // opens.
        assertEquals(DownloaderActivity::class.java.name, startedActivity(main))

        // With the expansion file the video plays, served by the provider
        placeExpansionFile()
        // The same button now finds a file of the expected size and starts the player instead.
        exercises()[0].findViewById<View>(R.id.playView).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, next.component!!.className)
        val uri = ZipFileContentProvider.buildUri("deep_breath")
        // The player is built from the recorded intent, so it gets the same extras.
        val player = launch(VideoPlayerActivity::class.java, next)
        val videoView = shadowOf(player.findViewById<VideoView>(R.id.video_view))
        assertEquals(uri.toString(), videoView.videoURIString)
        // START shows the player called start after setting the URI.
        assertEquals(ShadowVideoView.START, videoView.currentVideoState)
        // Reading goes through the content provider, which pulls the entry out of the padded file;
        // equal bytes show it is read as a zip.
        assertArrayEquals(video, app.contentResolver.openInputStream(Uri.parse(videoView.videoURIString))!!.readBytes())
    }

    @Test
    fun theDownloaderShowsTheUnlicensedFailureOfTheRefusedLicenceCheck() {
        val downloader = launch(DownloaderActivity::class.java)
        val status = downloader.findViewById<TextView>(R.id.text_download_status)
        // Robolectric only records started services, so the service is built from that intent and
        // startCommand is called by hand.
        val service = shadowOf(downloader).nextStartedService
        assertEquals(DownloaderService::class.java.name, service.component!!.className)
        Robolectric.buildService(DownloaderService::class.java, service).create().startCommand(0, 1)
        // Runs pending main-looper work before the status text is read.
        idle()
        assertEquals(app.getString(R.string.download_state_failed_unlicensed), status.text.toString())
    }
}
