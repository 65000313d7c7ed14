/*
 * Draws a power spectrum as a bar chart on a SurfaceView: a vertical white-to-black gradient fills
 * the grid, and for each bar a black rectangle masks the gradient above the bar's value.
 * setNewSpectrum trims incoming bands to maxFrequency, shifts and scales them by minAmplitude and
 * maxAmplitude into 0..1, and stores them in spectrumDataArray. drawChart groups those values into
 * one value per bar, by average or peak, then draws the grid and labels on top. Layout values such
 * as grid size, bar count and gradient are computed only in surfaceCreated, which also fills the
 * data with ones and starts a GartetraPowerSpectrumThread given this view. surfaceDestroyed stops
 * and joins that thread and marks the surface not ready, so startDrawThread only has an effect
 * between those two callbacks.
 */
package com.gartetra.vocalfeel.ui.spectrogram

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.core.math.MathUtils

import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.models.SpectrumData

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

class GartetraPowerSpectrumView : SurfaceView {

    /**
     * Chooses how drawChart reduces the samples inside one bar's range to a single value: their
     * mean, or their largest value.
     */
    enum class HistogramMode {
        Average, Peak
    }

    private val TAG = this::class.java.simpleName
    /**
     * Lower and upper ends of the input amplitude range. normalizeAndClampSpectrum maps
     * minAmplitude to 0 and maxAmplitude to 1, and drawGrid uses their difference as the dB span
     * of the vertical axis; with the defaults, 90 dB in 15 dB cells gives 6 rows.
     */
    var minAmplitude = -45f
    var maxAmplitude = 45f
    private lateinit var surfaceHolder: SurfaceHolder
    /**
     * Default bar body width, replaced in init by the bin_width attribute when it is set.
     */
    private var histogramBinWidth = 8 // px
    private val histogramBinMargin = 3 // px
    /**
     * Normalized values in 0..1 read by drawChart. It is assigned in surfaceCreated and by
     * setNewSpectrum, and being lateinit, reading it before either has run throws.
     */
    lateinit var spectrumDataArray: FloatArray // = samples array

    private var actualHistogramWidth = 0 // histogramBinMargin + binCount * histogramBarWidth
    private var chartMarginLeft = 0f
    private var chartMarginRight = 0f
    private var chartMarginTop = 0f
    private var chartMarginBottom = 0f
    /**
     * Number of whole bars that fit across the grid; set in surfaceCreated and zero until then.
     */
    private var binCount = 0
    private var chartGridWidth = 0f
    private var chartGridHeight = 0f
    private var previousBandIndex = 0
    /**
     * Full width of one bar slot: the body plus a margin on each side, 8 + 3 * 2 = 14 px with the
     * defaults. This initializer sees only the default body width, so init recomputes it.
     */
    private var histogramBarWidth = histogramBinWidth + histogramBinMargin * 2

    private var leftMargin = 0 // Empty space from left

    /**
     * Fallback label size in pixels when the grid_value_size attribute is absent.
     */
    private val defaultTextSize = 25

    private lateinit var gridPaint: Paint
    private lateinit var gridValuePaint: Paint
    private lateinit var barBorderPaint: Paint
    private lateinit var barFullPaint: Paint
    private lateinit var textBounds: Rect
    private var textSize = defaultTextSize
    /**
     * Top of the frequency axis; it sets the number of 1 kHz columns in drawGrid and how many
     * bands setNewSpectrum keeps.
     */
    private var maxFrequency = 8000f  // Hz
    /**
     * Overwritten by drawGrid with maxAmplitude - minAmplitude on every call.
     */
    private var maxDecibel = 105f

    /**
     * Non-null only between startDrawThread and stopDrawThread; startDrawThread refuses to create
     * a second thread while this is set.
     */
    private var drawThread: GartetraPowerSpectrumThread? = null
    private var surfaceReady = false // Differentiate between surface creation/destruction and activity start/stop.

    private lateinit var backgroundPaint: Paint
    private var excess = 0f // Grid width left over after the bars
    private val gridColor = Color.WHITE

    private val dbStep = 15 // 15 dB per grid cell
    private val kHzStep = 1.0 // 1 kHz per grid cell
    val xAxisUnit = "kHz"
    val yAxisUnit = "dB"
    var histogramMode: HistogramMode = HistogramMode.Average

    // Time var
    private var timeStart: Long = 0
    private var timeA: Long = 0
    private var timeFillBackground: Long = 0
    private var timeDrawBars: Long = 0
    private var timeDrawGrid: Long = 0
    private var timeTotal: Long = 0
    private var yScaleFactor = 0f

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        init(context, attrs)
    }

    /**
     * Reads the styled attributes, builds the paints and the text-based margins, and registers the
     * surface callbacks that do the remaining setup that depends on the view size.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        // Load attributes
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.GartetraPowerSpectrumView, 0, 0
        )

        // get the custom attributes for GartetraPowerSpectrumView
        try {
            // Text size must be read before getNumPaint and getTextBounds run below, since both
            // build their paints from it.
            textSize = typedArray.getDimensionPixelSize(
                R.styleable.GartetraPowerSpectrumView_grid_value_size, defaultTextSize

            )

            histogramBinWidth = typedArray.getDimensionPixelSize(
                R.styleable.GartetraPowerSpectrumView_bin_width, histogramBinWidth
            )
        } finally {
            // Recycled in finally so the TypedArray is returned even if an attribute read throws.
            typedArray.recycle()
        }

        gridValuePaint = getNumPaint()
        // Recomputed here because the field initializer ran with the default body width, before
        // bin_width was read.
        histogramBarWidth = histogramBinWidth + histogramBinMargin * 2

        surfaceHolder = holder
        textBounds = getTextBounds()
        // Margins are sized from the bounds of the sample label "0.0": twice its width on the
        // sides and twice its height above and below, leaving room for the axis labels drawn
        // inside them.
        chartMarginLeft = textBounds.width() * 2f
        chartMarginRight = textBounds.width() * 2f
        chartMarginBottom = textBounds.height() * 2f
        chartMarginTop = textBounds.height() * 2f
        barFullPaint = getBarFullPaint()
        barBorderPaint = getBarBorderPaint()
        gridPaint = getGridPaint()

        surfaceHolder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                Log.d(TAG, "Surface Created")
                spectrumDataArray = FloatArray(width) { 1f }
                // Width and height are known only once the surface exists, so the grid size and
                // everything derived from it are computed here rather than in init.
                chartGridWidth =
                    width.toFloat() - (chartMarginLeft + chartMarginRight)
                chartGridHeight =
                    height.toFloat() - (chartMarginTop + chartMarginBottom)
                // Only whole bars that fit the grid. Example: bars 14 px wide on a 1003 px grid
                // gives 71 bars and excess = 9; on a 1000 px grid it gives 71 bars and excess = 6.
                binCount = (chartGridWidth / histogramBarWidth).toInt()
                excess = chartGridWidth - binCount * (histogramBarWidth)
                actualHistogramWidth = histogramBinMargin + binCount * histogramBarWidth
                leftMargin =
                    (histogramBinMargin + (chartGridWidth.toInt() - actualHistogramWidth) / 2)
                yScaleFactor = chartGridHeight - 1
                previousBandIndex = 1
                // The gradient is built only after chartGridHeight is known, because its end
                // points are the grid's top and bottom.
                backgroundPaint = getGradientBackgroundPaint()

                // Load dummy data
                initWithDummyData()

                // A thread left from an earlier surface is told to stop and is joined before
                // surfaceReady is set; an interrupt during that join is ignored.
                if (drawThread != null) {
                    Log.d(TAG, "Draw thread still active..")
                    drawThread?.running = false
                    try {
                        drawThread?.join()
                    } catch (e: InterruptedException) {
                        // Do nothing
                    }
                }
                // surfaceReady must be true before startDrawThread is called, since that method
                // does nothing otherwise.
                surfaceReady = true
                startDrawThread()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                Log.d(TAG, "Surface Changed")
            }

            // Stops drawing before the surface goes away. join is retried until it returns without
            // interruption, then stopDrawThread clears the reference, and surfaceReady = false
            // blocks startDrawThread until the next surfaceCreated.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                var retry = true
                drawThread?.running = false
                while (retry) {
                    try {
                        drawThread?.join()
                        retry = false
                    } catch (e: InterruptedException) {
                        Log.e(TAG, e.message, e)
                    }
                }
                stopDrawThread()
                holder.surface.release()
                surfaceReady = false
                Log.d(TAG, "Surface Destroyed")
            }
        })
    }


    /**
     * Fills in one value of 1 per bar. For such a value drawChart's mask ends about one pixel
     * below the grid top, so every bar column shows nearly the whole gradient until real data
     * arrives.
     */
    private fun initWithDummyData() {
        spectrumDataArray = FloatArray(binCount) { 1f }
    }

    /**
     * Clears the running flag and waits up to 5 seconds for the thread to end. The loop repeats
     * only when join throws; a normal return, including a timeout, ends it and the reference is
     * dropped. With no thread, it only logs.
     */
    fun stopDrawThread() {
        if (drawThread == null) {
            Log.d(TAG, "DrawThread is null")
            return
        }
        drawThread?.running = false
        while (true) {
            try {
                Log.d(TAG, "Request last frame")
                drawThread?.join(5000)
                break
            } catch (e: Exception) {
                Log.e(TAG, "Could not join with draw thread")
                Log.e(TAG, e.message, e)
            }
        }
        drawThread = null
    }

    /**
     * Creates and starts a thread only when the surface exists and none is set, so calls made
     * before surfaceCreated, or twice in a row, have no effect.
     */
    fun startDrawThread() {
        if (surfaceReady && drawThread == null) {
            drawThread = GartetraPowerSpectrumThread(this)
            drawThread?.running = true
            drawThread?.start()
        }
    }

    /**
     * Draws one frame: the gradient over the bar span, then a mask and a border for each bar, then
     * the grid and labels on top. It logs how long each stage took.
     */
    fun drawChart(canvas: Canvas) {
        timeStart = System.currentTimeMillis()

        val dataArraySize = spectrumDataArray.size
        // Fill the grid area with the gradient background
        val backgroundColor = RectF(
            chartMarginLeft, chartMarginTop,
            chartMarginLeft + chartGridWidth - excess,
            chartMarginTop + chartGridHeight
        )
        // The width chartGridWidth - excess equals binCount * histogramBarWidth, the span the bars
        // cover.
        canvas.drawRect(backgroundColor, backgroundPaint)

        canvas.save()
        timeFillBackground = System.currentTimeMillis()

        // Draw spectrum chart
        if ((spectrumDataArray != null) && spectrumDataArray.isNotEmpty()) {
            var previousIndex = 1
            // Spreads samples 1..size-1 evenly over the bars; index 0 is never plotted because
            // previousIndex starts at 1. Example: 129 samples and 71 bars give 128 / 71 ≈ 1.80 per
            // bar, so bar 0 takes sample 1 (round(1.80) = 2) and bar 1 takes samples 2 and 3
            // (round(3.61) = 4).
            val bandPerBin = (dataArraySize - 1).toFloat() / binCount
            val yScaleFactor = chartGridHeight - 1
            // There should be the same number of bins as bars
            for (plotBinIdx in 0 until binCount) {
                // currentBand is the end point of the bin in samples' array
                val currentBand = ((plotBinIdx + 1) * bandPerBin).roundToInt()
                val spectrumBinWidth = currentBand - previousIndex
                // When bars outnumber samples, some rounded end points repeat. Those bars are
                // skipped, drawing neither mask nor border, and previousIndex stays put. Example:
                // 50 samples and 71 bars give 0.69 per bar, and bar 0 ends at round(0.69) = 1, an
                // empty range.
                if (spectrumBinWidth == 0) continue

                var sampleBinVal = 0f // Store the bin mode here, mean, peak etc.
                when (histogramMode) {
                    HistogramMode.Average -> {
                        var cumulativeSum = 0f
                        for (i in previousIndex until currentBand) {
                            cumulativeSum += spectrumDataArray[i]
                        }
                        // Dividing by the range length keeps the bar value in 0..1 when the
                        // samples are.
                        sampleBinVal = cumulativeSum / spectrumBinWidth
                    }
                    HistogramMode.Peak -> {
                        // The inclusive range also takes the sample at currentBand, where the next
                        // bar begins. For the last bar currentBand rounds to size - 1, which is
                        // still a valid index.
                        sampleBinVal = spectrumDataArray.sliceArray(previousIndex..currentBand).maxOrNull() ?: 0f
                    }
                }

                // Height in pixels of the visible part of the bar. Example: a grid height of 400
                // and a value of 0.5 give round(199.5) = 200, so the mask stops 200 px above the
                // grid bottom.
                val top = (sampleBinVal * yScaleFactor).roundToInt()
                val left = chartMarginLeft.toInt() + plotBinIdx * histogramBarWidth
                val right = left + histogramBarWidth
                val absTop = (chartMarginTop + chartGridHeight).toInt() - top
                // A black mask from the grid's top down to absTop hides the gradient above the
                // value. The uncovered gradient below it forms the bar.
                val barRectMask = Rect(left, chartMarginTop.toInt(), right, absTop)
                // A full-height outline, stroked in black at the margin width, separates
                // neighbouring bars.
                val barRectBorder = Rect(left, chartMarginTop.toInt(), right, (chartMarginTop + chartGridHeight).toInt())

                // Draw rectangle
                canvas.drawRect(barRectMask, barFullPaint)
                canvas.drawRect(barRectBorder, barBorderPaint)

                // The next bar starts where this one ended.
                previousIndex = currentBand
            }
            canvas.save()
        }
        timeDrawBars = System.currentTimeMillis()

        // Draw grid //
        drawGrid(canvas)
        canvas.save()
        timeDrawGrid = System.currentTimeMillis()

        // Calc local performance
        logDur(
            timeFillBackground - timeStart,
            timeDrawBars - timeFillBackground,
            timeDrawGrid - timeDrawBars,
            timeDrawGrid - timeStart
        )
    }

    /**
     * Uses maxFrequency for the column count and the amplitude range for the row count. With the
     * defaults, 8000 Hz gives 8 columns and 90 / 15 gives 6 rows; both are truncated, so 5500 Hz
     * gives 5 columns.
     */
    private fun drawGrid(canvas: Canvas) {
        maxDecibel = maxAmplitude - minAmplitude
        val xLines = (maxFrequency / 1000 / kHzStep).toInt()
        val yLines = (maxDecibel / dbStep).toInt()

        val yIntervalHeight = chartGridHeight / yLines
        val xIntervalWidth = chartGridWidth / xLines


        // Paint horizontal strips
        for (stripYPos in 0 until chartGridHeight.toInt() step dbStep) {
            gridPaint.setColor(Color.BLACK)
            canvas.drawLine(
                chartMarginLeft,
                stripYPos + chartMarginTop,
                chartMarginLeft + chartGridWidth,
                stripYPos + chartMarginTop,
                gridPaint
            )
        }

        // Paint grid
        gridPaint.setColor(gridColor)
        // White outline of the whole grid. It also supplies the bottom edge, which the
        // horizontal-line loop below does not draw.
        canvas.drawRect(
            chartMarginLeft,
            chartMarginTop,
            width - chartMarginRight,
            height - chartMarginBottom,
            gridPaint
        )

        // Draw vertical lines
        for (xLineIdx in 1..xLines) {
            val xLinePos = xLineIdx * xIntervalWidth
            canvas.drawLine(
                chartMarginLeft + xLinePos,
                chartMarginTop,
                xLinePos + chartMarginLeft,
                chartMarginTop + chartGridHeight,
                gridPaint
            )

            // Columns 1 to xLines - 1 are labeled with their kHz value as a Double, such as "1.0",
            // and the last one carries the unit instead. Labels are centred using the width of
            // "0.0" and sit on the view's bottom edge.
            val textValue = if (xLineIdx != xLines) {
                "${(xLineIdx * kHzStep)}"
            } else {
                xAxisUnit
            }
            canvas.drawText(
                textValue, chartMarginLeft + xLinePos - textBounds.width() / 2, height.toFloat(), gridValuePaint
            )
        }
        // Draw horizontal lines

        for (yLineIdx in 0 until yLines) {
            canvas.drawLine(
                chartMarginLeft,
                yLineIdx * yIntervalHeight + chartMarginTop,
                chartMarginLeft + chartGridWidth,
                yLineIdx * yIntervalHeight + chartMarginTop,
                gridPaint
            )
            // Row 0 at the top shows the unit, and the others count down from the top. Example: 6
            // rows give 75, 60, 45, 30 and 15 for rows 1 to 5.
            val textValue =  if (yLineIdx != 0) {
                "${(yLines - yLineIdx)*dbStep}"
            } else {
                yAxisUnit
            }
            // Half the text height moves each label's baseline down so the label sits around its
            // line.
            val verticalLabelsOffset = textBounds.height()/2
            canvas.drawText(
                textValue, 0f, yIntervalHeight * yLineIdx + chartMarginTop+ verticalLabelsOffset, gridValuePaint
            )
        }
    }

    private fun getGridPaint(): Paint {
        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f

        return paint
    }

    /**
     * Measures "0.0" with the label paint; the result sizes the chart margins and centres the x
     * labels.
     */
    private fun getTextBounds(): Rect {
        val textPaint = getNumPaint()
        val bounds = Rect()
        textPaint.getTextBounds("0.0", 0, 3, bounds)
        return bounds
    }

    private fun getNumPaint(): Paint {
        val textPaint = Paint()
        // The default NORMAL typeface object
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = textSize.toFloat()
        textPaint.color = gridColor

        return textPaint
    }

    private fun getBarFullPaint(): Paint {
        val thisPaint = Paint()
        thisPaint.color = Color.BLACK

        return thisPaint
    }

    private fun getBarBorderPaint(): Paint {
        val thisPaint = Paint()
        thisPaint.strokeWidth = histogramBinMargin.toFloat()
        thisPaint.color = Color.BLACK
        thisPaint.style = Paint.Style.STROKE

        return thisPaint
    }

    /**
     * Vertical gradient from white at the grid top through yellow, red and blue to black at the
     * bottom, so taller bars reveal the brighter colours. CLAMP repeats the end colours outside
     * the grid.
     */
    private fun getGradientBackgroundPaint(): Paint {
        val gradientColors =
            intArrayOf(Color.WHITE, Color.YELLOW, Color.RED, Color.BLUE, Color.BLACK)
        val gradientPosition = floatArrayOf(0f, 0.1f, 0.2f, 0.6f, 1f)

        val thisPaint = Paint()

        thisPaint.shader =
            LinearGradient(
                0f, chartMarginTop, 0f, chartMarginTop + chartGridHeight, gradientColors, gradientPosition, Shader.TileMode.CLAMP
            )

        return thisPaint
    }

    /**
     * Takes effect on the next drawGrid and the next setNewSpectrum; data already stored is not
     * trimmed again.
     */
    fun setMaxFrequency(maxFrequency: Int) {
        this.maxFrequency = maxFrequency.toFloat()
    }

    /**
     * Logs the stage durations in milliseconds at verbose level, one per line.
     */
    private fun logDur(
        dFillBackground: Long,
        dBars: Long,
        dDrawGrid: Long,
        dTotal: Long
    ) {
        Log.v(
            TAG,
            "Duration(ms) - Fill Background: $dFillBackground${System.getProperty("line.separator")}" +
            "Duration(ms) - Draw bars: $dBars${System.getProperty("line.separator")}" +
            "Duration(ms) - Draw Grid: $dDrawGrid${System.getProperty("line.separator")}" +
            "Duration(ms) - Total: $dTotal${System.getProperty("line.separator")}"
        )
    }

    // Shift by |minAmplitude|, scale by the amplitude range and clamp the first bandCount values to 0..1
    private fun normalizeAndClampSpectrum(
        spectrum: FloatArray,
        bandCount: Int
    ) {
        // Example with the defaults -45 and 45: -45 becomes 0, 0 becomes 45 / 90 = 0.5, and 60
        // becomes 105 / 90 ≈ 1.17, which the clamp lowers to 1.
        val ampDest = abs(minAmplitude)
        val amplitudeRange = (maxAmplitude - minAmplitude)
        for (i in spectrum.indices) {
            spectrum[i] += ampDest
        }
        for (i in spectrum.indices) {
            spectrum[i] /= amplitudeRange
        }
        // setNewSpectrum passes the array length as bandCount, so there every value is clamped.
        for (i in 0 until bandCount) {
            spectrum[i] = MathUtils.clamp(spectrum[i], 0f, 1f)
        }
    }

    /**
     * A null argument is ignored, and the previous data stays in spectrumDataArray.
     */
    fun setNewSpectrum(spectrumData: SpectrumData?) {
        if (spectrumData != null) {
            // Keeps only the bands up to this view's maxFrequency. Example: 257 bands,
            // statistics.maxFrequency 16000, maxFrequency 8000 gives 1 + ceil(256 * 0.5) = 129.
            // The count is capped at spectrum.size, or copyOfRange would throw.
            val arrayBaseOnUserInput = minOf(1 + ceil((spectrumData.bandCount - 1)*(maxFrequency / spectrumData.statistics.maxFrequency)).toInt(), spectrumData.spectrum.size)
            // copyOfRange gives a new array, so the normalization below does not change the
            // caller's SpectrumData.
            val newSpectrum = spectrumData.spectrum.copyOfRange(0, arrayBaseOnUserInput)

            normalizeAndClampSpectrum(newSpectrum, arrayBaseOnUserInput)
            // The array is replaced as a whole rather than written in place.
            spectrumDataArray = newSpectrum
            Log.d(TAG, "Spectrum Data: $spectrumData")
        }
    }
}
