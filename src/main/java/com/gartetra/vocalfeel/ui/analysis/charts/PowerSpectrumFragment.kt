/*
 * Shows a live power spectrum chart and two circular gauges, one for smoothed loudness and one for
 * smoothed SPR, all fed by observers on the activity-scoped analysis view model. The dB observer
 * stores its smoothed loudness in a field. The SPR update later reads that field to decide whether
 * to show the SPR gauge or fade it out. Playback and recording status start and stop the chart's
 * draw thread, and a preference may cap the chart's maximum frequency.
 */
package com.gartetra.vocalfeel.ui.analysis.charts

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.math.MathUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager

import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.Utils
import com.gartetra.vocalfeel.enums.PlayingStatus
import com.gartetra.vocalfeel.enums.RecordingStatus
import com.gartetra.vocalfeel.ui.CircularProgressView
import com.gartetra.vocalfeel.ui.analysis.AnalysisViewModel
import com.gartetra.vocalfeel.ui.spectrogram.GartetraPowerSpectrumView

import kotlin.math.max
import kotlin.math.roundToInt

class PowerSpectrumFragment : Fragment() {
	private lateinit var powerSpectrumChart: GartetraPowerSpectrumView
	lateinit var dbProgressBar: CircularProgressView
	lateinit var sprProgressBar: CircularProgressView
	private val TAG = this::class.java.simpleName
	/**
	 * Rounds to a whole number with no decimals, for both gauge labels.
	 */
	private val valueFormat = "%.0f"
	/**
	 * Carry-over for loudness smoothing, written by updateDecibelIndicator and fed into the next
	 * average.
	 */
	private var previousAdjustedAmplitude: Float = 0f
	/**
	 * Latest smoothed loudness; it also gates the SPR gauge against the cutoff preference.
	 */
	private var amplitudeAveragedOverTime: Float = 0f
	private var previousSPR: Float = 0f

	private lateinit var analysisViewModel: AnalysisViewModel

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		// Scoped to the activity rather than this fragment, so the data outlives this fragment's
		// view.
		analysisViewModel = ViewModelProviders.of(requireActivity()).get(AnalysisViewModel::class.java)

		val root = inflater.inflate(R.layout.fragment_power_spectrum, container, false)
		powerSpectrumChart = root.findViewById(R.id.chart)
		powerSpectrumChart.histogramMode = GartetraPowerSpectrumView.HistogramMode.Peak
		// This range sets both the dB offset in the db observer and the 105-unit gauge scale in
		// updateDecibelIndicator.
		powerSpectrumChart.minAmplitude = -52.5f
		powerSpectrumChart.maxAmplitude = 52.5f

		val timestampTextView: AppCompatTextView = root.findViewById(R.id.text_timestamp)
		dbProgressBar = root.findViewById(R.id.progress_db)
		dbProgressBar.unitOfMeasureText = getString(R.string.db_progress_string)
		sprProgressBar = root.findViewById(R.id.progress_spr)
		sprProgressBar.unitOfMeasureText = getString(R.string.spr_progress_string)

		analysisViewModel.timestamp.observe(viewLifecycleOwner, Observer { newTimestamp ->
			if (newTimestamp != null) {
				context
					?.let { context -> timestampTextView.text = Utils.formatTimestamp(newTimestamp, context) }
			}
		})

		analysisViewModel.spr.observe(viewLifecycleOwner, Observer { newSPRValue ->
			updateSPRIndicator(newSPRValue)
		})

		// With the minimum at -52.5, a peak of -20 becomes 32.5 and a peak of -60 becomes 0.
		analysisViewModel.db.observe(viewLifecycleOwner, Observer { newPeakAmplitude ->
			// This ensures only "loud" spectrums will move the needle:
			val adjustedAmplitude = max(newPeakAmplitude - powerSpectrumChart.minAmplitude, 0f)

			// Averages against the value saved by the previous update, so updateDecibelIndicator
			// must run after this line to advance it.
			amplitudeAveragedOverTime = Utils.averageOverTime(adjustedAmplitude, previousAdjustedAmplitude, 10)
			updateDecibelIndicator(amplitudeAveragedOverTime)
		})

		analysisViewModel.spectrumData.observe(viewLifecycleOwner, Observer { newSpectrum ->
			powerSpectrumChart.setNewSpectrum(newSpectrum)
		} )

		// Only stopped and playing act here; any other status leaves the draw thread as it is.
		analysisViewModel.playingStatus.observe(viewLifecycleOwner, Observer { newPlayingStatus ->
			when (newPlayingStatus) {
				PlayingStatus.stopped -> powerSpectrumChart.stopDrawThread()
				PlayingStatus.playing -> powerSpectrumChart.startDrawThread()
				else -> {}
			}
		})

		// Recording can stop the draw thread here but never starts it.
		analysisViewModel.recordingStatus.observe(viewLifecycleOwner, Observer { newRecordingStatus ->
			when (newRecordingStatus) {
				RecordingStatus.stopped -> powerSpectrumChart.stopDrawThread()
				else -> {}
			}
		})

		val preferences = PreferenceManager.getDefaultSharedPreferences(this.context)
		// Stored as a string with a default of "-1". Only positive values reach the chart;
		// otherwise the chart keeps its own maximum.
		preferences.getString(getString(R.string.key_power_spectrum_max_frequency), "-1")
			?.toInt()
			?.let { maxFrequency ->
				if (maxFrequency > 0) {
					Log.d(TAG, "Setting power spectrum max frequency to: $maxFrequency")
					powerSpectrumChart.setMaxFrequency(maxFrequency)
				}
			}

		return root
	}

	private fun updateDecibelIndicator(newPeakAmplitude: Float) {
		Log.d("values", "ampli: $amplitudeAveragedOverTime")

		previousAdjustedAmplitude = amplitudeAveragedOverTime

		val maxAmplitude = powerSpectrumChart.maxAmplitude
		val rangeAdjustedMaxAmplitude = maxAmplitude - powerSpectrumChart.minAmplitude

		val peakAmplitudeSmoothed = 0f..rangeAdjustedMaxAmplitude
		// Maps the smoothed amplitude from 0..105 (52.5 minus -52.5) onto 0..1. For example, 42
		// gives 0.4, progress 40 and the label "42".
		val relativeLoudness = MathUtils.clamp((amplitudeAveragedOverTime - peakAmplitudeSmoothed.start) / (peakAmplitudeSmoothed.endInclusive - peakAmplitudeSmoothed.start), 0f, 1f)

		// The animated two-argument setProgress is used only on N and later; older versions jump
		// straight to the value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			dbProgressBar.setProgress((relativeLoudness * 100).roundToInt(), true)
		} else {
			dbProgressBar.setProgress((relativeLoudness * 100).roundToInt())
		}
		val valueText = String.format(valueFormat, amplitudeAveragedOverTime)
		dbProgressBar.valueText = valueText
	}

	private fun updateSPRIndicator(newSPRValue: Float) {
		// The result is stored before any display decision, so smoothing continues while the gauge
		// is hidden.
		val sprAveragedOverTime = Utils.averageOverTime(newSPRValue, previousSPR, 10)
		Log.d("values", "SPR: $sprAveragedOverTime")
		previousSPR = sprAveragedOverTime

		val preferences = PreferenceManager.getDefaultSharedPreferences(this.context)
		// Read on every update with a default of 50. It is compared with the smoothed loudness
		// from the db observer, not with SPR.
		val sprCutoff = preferences
			.getString(getString(R.string.key_power_spectrum_spr_cutoff), "50")
			?.toFloat()
			?: 50f

		// Below the loudness cutoff the SPR indicator is blanked and faded out
		if (amplitudeAveragedOverTime < sprCutoff) {
			sprProgressBar.valueText = ""
			if (sprProgressBar.alpha > 0.0f) {
				sprProgressBar
					.animate()
					.setInterpolator(LinearInterpolator())
					.setDuration(250)
					.alpha(0f)
					.start()
			}
		} else {
			// The label shows SPR with its sign flipped, so -15 reads as "15".
			val valueText = String.format(valueFormat, -sprAveragedOverTime)
			sprProgressBar.valueText = valueText
			val sprRange = -35..5
			// Computes (spr + 35) / 40, clamped to 0..1. For example, -15 gives 0.5 and progress
			// 50.
			val relativeSPR = MathUtils.clamp((sprAveragedOverTime - sprRange.first) / (sprRange.last - sprRange.first), 0f, 1f)

			// While the gauge is not fully opaque, progress is set without animation, then the
			// gauge fades back in over 250 ms.
			if (sprProgressBar.alpha < 1f) {
				sprProgressBar.progress = (relativeSPR * 100).roundToInt()
				sprProgressBar
					.animate()
					.setInterpolator(LinearInterpolator())
					.setDuration(250)
					.alpha(1f)
					.start()
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				sprProgressBar.setProgress((relativeSPR * 100).roundToInt(), true)
			} else {
				sprProgressBar.progress = (relativeSPR * 100).roundToInt()
			}
		}

	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
	}
}
