/*
 * Binds a spectrogram chart to the analysis view model. In onCreateView it fetches the
 * activity-scoped AnalysisViewModel, inflates the layout and fixes the chart's amplitude range. It
 * then registers observers that feed spectrum frames, timestamps and the FFT rate into the chart.
 * Session, playing and recording status changes drive the chart's draw thread through start,
 * pause, resume, stop and clear calls. A stored maximum-frequency preference is applied once when
 * the view is built. onPause and onDestroy use spectrogramChart, so they depend on onCreateView
 * having assigned it first.
 */
package com.gartetra.vocalfeel.ui.analysis.charts

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.Utils
import com.gartetra.vocalfeel.enums.PlayingStatus
import com.gartetra.vocalfeel.enums.RecordingStatus
import com.gartetra.vocalfeel.enums.SessionStatus
import com.gartetra.vocalfeel.ui.analysis.AnalysisViewModel
import com.gartetra.vocalfeel.ui.spectrogram.GartetraSpectrogramView

/**
 * A fragment that handles the spectrogram and its settings
 */

class SpectrogramFragment : Fragment() {

    private val TAG = this::class.java.simpleName
    private lateinit var analysisViewModel: AnalysisViewModel
    private lateinit var spectrogramChart: GartetraSpectrogramView

    /**
     * Initializes the fragment's view
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The model is scoped to the host activity, so values posted to that activity's model
        // elsewhere reach this fragment's observers.
        analysisViewModel = ViewModelProviders.of(requireActivity()).get(AnalysisViewModel::class.java)
        val fragmentView = inflater.inflate(R.layout.fragment_spectrogram, container, false)
        spectrogramChart = fragmentView.findViewById(R.id.chart)
        // The amplitude range is symmetric around zero and 105 units wide.
        spectrogramChart.minAmplitude = -52.5f
        spectrogramChart.maxAmplitude = 52.5f
        val timestampTextView = fragmentView.findViewById<AppCompatTextView>(R.id.text_timestamp)

        analysisViewModel.timestamp.observe(viewLifecycleOwner, Observer {
            // A null timestamp blanks the label, and the update is skipped while the fragment is
            // detached from a context.
            context?.let { context -> timestampTextView.text = if(it != null) Utils.formatTimestamp(it, context) else "" }

        })

        analysisViewModel.spectrumData.observe(viewLifecycleOwner, Observer {
            spectrogramChart.setNewSpectrum(it)
        })

        analysisViewModel.sessionStatus.observe(viewLifecycleOwner, Observer {
            // Playing and idle both wipe the chart; only a recording session starts drawing from
            // here, while playback drawing is started by the playingStatus observer.
            when(it) {
                SessionStatus.recording -> spectrogramChart.startDrawThread()
                SessionStatus.playing -> spectrogramChart.clear()
                SessionStatus.idle -> spectrogramChart.clear()
            }
        })

        analysisViewModel.playingStatus.observe(viewLifecycleOwner, Observer {
            when(it) {
                  PlayingStatus.playing -> {
                      // A paused chart continues where it stopped; otherwise playback starts
                      // fresh, with old columns cleared before the thread starts.
                      if(spectrogramChart.isPaused) spectrogramChart.resumeDrawThread()
                      else {
                          spectrogramChart.clear()
                          spectrogramChart.startDrawThread()
                      }
                  }
                  PlayingStatus.paused -> spectrogramChart.pauseDrawThread()
                  PlayingStatus.stopped -> spectrogramChart.stopDrawThread()
            }
        })

        analysisViewModel.recordingStatus.observe(viewLifecycleOwner, Observer {
            when(it) {
                // Only the stopped state matters here; the sessionStatus observer starts drawing
                // for recording.
                RecordingStatus.stopped -> spectrogramChart.stopDrawThread()
                else -> {}
            }
        })

        analysisViewModel.fftRate.observe(viewLifecycleOwner, Observer {
            spectrogramChart.setSecondsStep(it)
        })

        // get the prefs
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        // The preference is stored as text, and the "-1" default stands for no value. toInt throws
        // NumberFormatException if the stored text is not an integer.
        val maxFrequency = preferences.getString(getString(R.string.key_spectrogram_max_frequency), "-1")?.toInt()

        maxFrequency?.let{
            // Zero or negative values, including the default, leave the chart's own maximum
            // frequency in place.
            if(it > 0) {
                Log.d(TAG,"Setting spectrogram max frequency to: $it")
                spectrogramChart.setMaxFrequency(it)
            }
        }

        return fragmentView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }

    override fun onPause() {
        // Leaving the chart unpaused means a later playing status sees isPaused as false, so
        // playback restarts with a clear instead of resuming.
        if(spectrogramChart.isPaused) spectrogramChart.resumeDrawThread()
        super.onPause()
    }

    override fun onDestroy() {
        // spectrogramChart is lateinit, so reaching this without onCreateView having run throws
        // UninitializedPropertyAccessException.
        spectrogramChart.stopDrawThread()
        super.onDestroy()
    }
}
