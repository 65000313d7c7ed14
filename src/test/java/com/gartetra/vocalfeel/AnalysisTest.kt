/*
 * Robolectric tests that drive the analysis screen through MainActivity from start to finish. Live
 * tests set tone.amplitude and expect the spectrum to peak within one bin of 1000 Hz, and its
 * loudness to follow the amplitude. Other tests record and end a session, then check the stored
 * WAV file and its duration. Stored sessions are opened through navigation arguments to test
 * playback, a missing file and notes. Each test waits on LiveData values with waitFor, and idle
 * processes pending work before UI checks.
 */
package com.gartetra.vocalfeel

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.gartetra.vocalfeel.corelogic.SpectrumStatistics
import com.gartetra.vocalfeel.corelogic.Storage
import com.gartetra.vocalfeel.corelogic.VocalFeelJsonDataLoader
import com.gartetra.vocalfeel.enums.PlayingStatus
import com.gartetra.vocalfeel.enums.SessionStatus
import com.gartetra.vocalfeel.models.SpectrumData
import com.gartetra.vocalfeel.ui.analysis.AnalysisFragment
import com.gartetra.vocalfeel.ui.analysis.AnalysisViewModel
import com.gartetra.vocalfeel.ui.analysis.AnalysisWelcomeFragment
import com.gartetra.vocalfeel.ui.analysis.AnalysisWelcomeViewModel
import com.gartetra.vocalfeel.ui.analysis.EditNoteDialogFragment
import com.gartetra.vocalfeel.ui.spectrogram.GartetraPowerSpectrumView
import com.gartetra.vocalfeel.ui.spectrogram.GartetraSpectrogramView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date

class AnalysisTest : AppTest() {
    /**
     * One FFT bin in Hz, about 21.5, used as the tolerance for peak frequencies.
     */
    private val binWidth = 22050f / 1024

    /**
     * Permissions are granted before the click, so the start button goes straight to the analysis
     * screen.
     */
    private fun startSession(): Pair<MainActivity, AnalysisViewModel> {
        grantAll()
        val main = launchMain()
        main.findViewById<View>(R.id.button_start_session).performClick()
        idle()
        assertTrue(currentFragment(main) is AnalysisFragment)
        // The model is taken from the activity's ViewModelProvider.
        return main to ViewModelProvider(main).get(AnalysisViewModel::class.java)
    }

    /**
     * Navigates straight to the analysis screen in existing-session mode, so no permission request
     * or recording is involved.
     */
    private fun openSession(fileName: String, note: String = ""): Pair<MainActivity, AnalysisViewModel> {
        val main = launchMain()
        navHost(main).navController.navigate(R.id.analysisFragment, bundleOf(
            AnalysisFragment.ARG_MODE to AnalysisFragment.EXISTING_SESSION_MODE,
            AnalysisFragment.ARG_FILE_NAME to fileName, AnalysisFragment.ARG_NOTE to note))
        idle()
        return main to ViewModelProvider(main).get(AnalysisViewModel::class.java)
    }

    private fun buttonText(main: MainActivity) = main.findViewById<TextView>(R.id.action_button_text).text.toString()

    /** Whether the chart, once its surface is created, paints a loud bin (yellow to white) in two frames. */
    private fun paintsLoudSpectrum(chart: SurfaceView, draw: (Canvas) -> Unit): Boolean {
        // The holder's callbacks are fired by hand so that each chart sees a created surface
        // before drawing.
        shadowOf(chart).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(chart.holder) }
        val bitmap = Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)
        repeat(2) { draw(Canvas(bitmap)) }
        // Yellow to white means strong red and green with weak blue.
        return pixels(bitmap).any { Color.red(it) > 200 && Color.green(it) > 200 && Color.blue(it) < 160 }
    }

    private fun pixels(bitmap: Bitmap) =
        IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

    @Test
    fun liveAnalysisOfTheMicrophonePeaksAtTheToneAndFollowsItsLoudness() {
        tone.amplitude = 0.5
        val (main, model) = startSession()
        waitFor { model.spectrumData.value != null }
        // The peak must lie within one bin of the 1000 Hz tone.
        assertEquals(1000f, model.spectrumData.value!!.statistics.peakFrequency, binWidth)
        val loud = model.db.value!!
        // Kept as the reference for the drop checked at the end.
        assertTrue(loud > 40f)

        val root = currentFragment(main).requireView()
        val spectrogram = root.find<GartetraSpectrogramView>()
        val powerSpectrum = root.find<GartetraPowerSpectrumView>()
        spectrogram.setNewSpectrum(model.spectrumData.value)
        powerSpectrum.setNewSpectrum(model.spectrumData.value)
        assertTrue(paintsLoudSpectrum(spectrogram) { spectrogram.drawChart(it) })
        assertTrue(paintsLoudSpectrum(powerSpectrum) { powerSpectrum.drawChart(it) })

        // Silence masks every bar of the power spectrum down to the grid's bottom: no gradient shows
        powerSpectrum.setNewSpectrum(SpectrumData(FloatArray(1024) { -52.5f }, 1024, SpectrumStatistics().apply { maxFrequency = 22050f }))
        val frame = Bitmap.createBitmap(powerSpectrum.width, powerSpectrum.height, Bitmap.Config.ARGB_8888)
        powerSpectrum.drawChart(Canvas(frame))
        // Any pixel bluer than red would be part of the gradient.
        assertTrue(pixels(frame).none { Color.blue(it) > Color.red(it) })

        // Charts set above the spectrum's own top frequency keep all of it
        spectrogram.setMaxFrequency(30000)
        spectrogram.setNewSpectrum(model.spectrumData.value)
        powerSpectrum.setMaxFrequency(30000)
        powerSpectrum.setNewSpectrum(model.spectrumData.value)
        // With the limit at 30000, above the spectrum's 22050 Hz top, none of the 1024 bins are
        // cut.
        assertEquals(1024, powerSpectrum.spectrumDataArray.size)

        // Amplitude divided by 10 is 20·log10(10) = 20 dB quieter, which the last assertion checks
        // with a 2 dB tolerance.
        tone.amplitude = 0.05
        // Waiting past 10 dB, then sleeping and idling, lets the level settle before it is
        // compared.
        waitFor { model.db.value!! < loud - 10 }
        Thread.sleep(100)
        idle()
        assertEquals(loud - 20, model.db.value!!, 2f)
    }

    @Test
    fun startSessionAsksForThePermissionsAndLeavesTheWelcomeWithoutItsObservers() {
        val main = launchMain()
        val welcome = currentFragment(main)
        main.findViewById<View>(R.id.button_start_session).performClick()
        val request = shadowOf(main).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        // A cancelled request answers with empty arrays: the welcome stays
        main.onRequestPermissionsResult(request.requestCode, arrayOf(), IntArray(0))
        idle()
        assertTrue(currentFragment(main) is AnalysisWelcomeFragment)

        grantAll()
        main.findViewById<View>(R.id.button_start_session).performClick()
        idle()
        assertTrue(currentFragment(main) is AnalysisFragment)
        // Its view is gone while it waits on the back stack, and so are the observers bound to it
        assertFalse(ViewModelProvider(welcome).get(AnalysisWelcomeViewModel::class.java).sessions.hasObservers())
    }

    @Test
    fun recordPauseResumeAndLongPressEndTheSessionIntoAStoredWavFile() {
        tone.amplitude = 0.5
        val (main, model) = startSession()
        val button = main.findViewById<View>(R.id.control_button)
        button.performClick()
        // The first click starts recording; the test waits for 300 ms of recorded time.
        waitFor { (model.timestamp.value?.time ?: 0) >= 300 }
        assertEquals(app.getString(R.string.pause), buttonText(main))
        button.performClick()
        idle()
        assertEquals(app.getString(R.string.restart), buttonText(main))
        Thread.sleep(100)
        idle()
        // The timestamp must stay still for 200 ms while paused.
        val paused = model.timestamp.value!!.time
        Thread.sleep(200)
        idle()
        assertEquals(paused, model.timestamp.value!!.time)
        button.performClick()
        // After resuming, at least 200 ms more is recorded before the long press ends the session.
        waitFor { model.timestamp.value!!.time >= paused + 200 }
        assertTrue(button.performLongClick())
        idle()

        val session = VocalFeelJsonDataLoader.instance.fetchSessionsData().single()
        val wav = Storage(app).getFile(session.getFileName()!!)
        // Offsets in the 44-byte header: sample rate at 24, data size at 40.
        val header = ByteBuffer.wrap(wav.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav.readBytes(), 0, 4))
        assertEquals("WAVE", String(wav.readBytes(), 8, 4))
        assertEquals(44100, header.getInt(24))
        assertEquals(wav.length() - 44, header.getInt(40).toLong())
        // The duration comes from the data size: 88200 bytes give 44100 samples, which is 1000 ms
        // at 44100 Hz.
        assertEquals((wav.length() - 44) / 2 * 1000 / 44100, session.duration)
        // At least 300 ms before the pause plus 200 ms after it.
        assertTrue(session.duration >= 500)
        // Ending the session leaves the screen ready to play what was recorded.
        assertEquals(SessionStatus.playing, model.sessionStatus.value)
        assertEquals(app.getString(R.string.play), buttonText(main))
    }

    @Test
    fun playbackDrawsTheSessionsSpectrumAndReturnsToPlayAtTheEnd() {
        // A stored session of 1500 ms, which the screen plays as soon as it opens.
        val session = storeSession(Date(), null, ms = 1500)
        val (main, model) = openSession(session.getFileName()!!)
        val peaks = mutableListOf<Float>()
        // Every spectrum emitted during playback is collected, so the check below covers all of
        // them.
        model.spectrumData.observeForever { if (it != null) peaks.add(it.statistics.peakFrequency) }
        waitFor { model.playingStatus.value == PlayingStatus.stopped && peaks.isNotEmpty() }
        // Each spectrum of the stored tone peaks within one bin of 1000 Hz.
        assertTrue(peaks.all { kotlin.math.abs(it - 1000f) <= binWidth })
        assertEquals(app.getString(R.string.play), buttonText(main))

        peaks.clear()
        // Clicking play after playback ends replays the file and again ends stopped.
        main.findViewById<View>(R.id.control_button).performClick()
        idle()
        waitFor { model.playingStatus.value == PlayingStatus.stopped && peaks.isNotEmpty() }
        assertEquals(app.getString(R.string.play), buttonText(main))
    }

    @Test
    fun openingASessionWhoseFileIsGoneShowsTheErrorToast() {
        val session = storeSession(Date(), null)
        // Only the audio file is deleted; the session's record stays.
        File(Storage(app).getFile(session.getFileName()!!).path).delete()
        openSession(session.getFileName()!!)
        // The toast is shown asynchronously, so the test waits for one to appear.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.error_file_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aNoteTypedInTheNoteDialogIsStoredWithTheSession() {
        val session = storeSession(Date(), null)
        val (main, _) = openSession(session.getFileName()!!)
        val label = main.findViewById<TextView>(R.id.text)
        assertEquals(app.getString(R.string.add_note), label.text.toString())
        main.findViewById<View>(R.id.add_note_view).performClick()
        idle()
        // The dialog is found by its tag; dismissing it stores the typed note with the session.
        val dialog = currentFragment(main).parentFragmentManager.findFragmentByTag(EditNoteDialogFragment.TAG) as DialogFragment
        dialog.requireView().findViewById<EditText>(R.id.note).setText("Breathe lower")
        dialog.dismiss()
        idle()
        assertEquals("Breathe lower", VocalFeelJsonDataLoader.instance.fetchSessionsData().single().getNote())
        // Once a note exists, the label changes from add to show.
        assertEquals(app.getString(R.string.show_note), label.text.toString())
    }
}
