/*
 * Draws a scrolling spectrogram on a SurfaceView. setNewSpectrum crops a spectrum to maxFrequency,
 * scales it to 0..1 and leaves it as the single pending entry in inputQueue. Each drawChart call
 * turns that pending spectrum into one column of gradient colours and appends it to a circular
 * buffer holding at most one column per grid pixel. It then rebuilds a bitmap from all columns,
 * aligned to the right edge, and draws it under the grid and axis labels. The surface callbacks
 * size the grid and start or stop the draw thread, and synchronized(this) guards the column buffer
 * between drawing and clear.
 */
package com.gartetra.vocalfeel.ui.spectrogram

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.collection.CircularArray
import androidx.core.math.MathUtils
import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.models.SpectrumData
import java.lang.System.currentTimeMillis
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Esta clase define las características y el modo de funcionamiento del espectrograma.
 *
 * @property TAG Nombre de la clase para usar desde los logs
 * @property defaultTextSize Tamaño por defecto de las etiquetas de los ejes
 * @property textSize Tamaño real del texto, al iniciar se asigna defaultTextSize
 * @property maxAmplitude Amplitud máxima para ajustar la visualización en la capa espectrograma
 * @property minAmplitude Amplitud mínima para ajustar la visualización en la capa espectrograma
 */

open class GartetraSpectrogramView: SurfaceView {
    /**
     * All three constructors finish in init, so attributes, paints, margins and the surface
     * callback are set up the same way whichever one the inflater picks.
     */
    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle) {
        init(context, attrs)
    }

    /**
     * Uses the runtime class, so a subclass logs under its own simple name.
     */
    private val TAG = this::class.java.simpleName

    private var drawThread: GartetraSpectrogramThread? = null

    /**
     * True only between surfaceCreated and surfaceDestroyed; while false, startDrawThread,
     * pauseDrawThread and resumeDrawThread do nothing.
     */
    private var surfaceReady = false
    var isPaused = false

    /**
     * Timestamps written during drawChart and prepareBitmap and then passed as differences to
     * logDur.
     */
    var timeStart: Long = 0
    var timeA:     Long = 0
    var timeB:     Long = 0
    var timeFillBackground: Long = 0
    var timeDrawBitmap: Long = 0
    var timeTotal: Long = 0

    /**
     * setNewSpectrum polls before it adds, so with one producer this holds at most one spectrum.
     * getNewColumn only peeks, so the same spectrum is redrawn every frame until a new one
     * replaces it.
     */
    private val inputQueue = ConcurrentLinkedQueue<FloatArray>()

    // Variables para el manejo de etiquetas
    private lateinit var gridValuePaint: Paint
    private val defaultTextSize = 25
    private var textSize = defaultTextSize
    private lateinit var surfaceHolder: SurfaceHolder
    /**
     * One IntArray column per horizontal grid pixel, oldest first; it stays null until
     * surfaceCreated, and until then drawChart adds nothing.
     */
    private var circularArray: CircularArray<IntArray>? = null

    // Variables para el manejo del espectrograma
    private lateinit var gradientMap: GradientMap

    private var bandScaleFactor: Float = 0.0F
    /**
     * In Hz; it sets both the band cropping in setNewSpectrum and the row count, 4000 / 500 giving
     * 8 rows of 0.5 kHz.
     */
    private var maxFrequency = 4000.0F
    private var index = 0
    private var chartGridWidth = 0.0F
    private var chartGridHeight = 0.0F
    private var chartMarginLeft = 0.0F
    private var chartMarginTop = 0.0F
    private var chartMarginRight = 0.0F
    private var chartMarginBottom = 0.0F

    private var numColumns = 4
    private var numRows = (maxFrequency/500).toInt()
    private var cellHeight = 0
    private var cellWidth = 0
    private val gridColor = Color.WHITE
    private lateinit var textBounds: Rect

    /**
     * Number of colour steps handed to GradientMap.
     */
    private var stepCount = 1024

    /**
     * Amplitudes in this range map onto 0..1 before colouring; with -45 and 45 the range length is
     * 90.
     */
    var minAmplitude: Float = -45.0f
    var maxAmplitude: Float = 45.0f


    private fun init(context: Context, attrs: AttributeSet?) {

        // Typed attributes must be recycled, hence the finally block even when reading the size
        // fails.
        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.GartetraSpectrogramView,
            0, 0
        )
        try {
            // Returns pixels, falling back to 25 px when the layout sets no textSize.
            textSize = a.getDimensionPixelSize(R.styleable.GartetraSpectrogramView_textSize, defaultTextSize)
        } finally {
            a.recycle()
        }

        gridValuePaint = getNumPaint()
        gradientMap = GradientMap(stepCount)
        surfaceHolder = holder
        textBounds = getTextBounds()
        // Margins are twice the measured "0.0" label, so if it measures 30 by 20 px the side
        // margins are 60 px and the top and bottom margins 40 px.
        chartMarginLeft   = textBounds.width().toFloat()*2
        chartMarginRight  = textBounds.width().toFloat()*2
        chartMarginBottom = textBounds.height().toFloat()*2
        chartMarginTop    = textBounds.height().toFloat()*2

        surfaceHolder.addCallback(object : SurfaceHolder.Callback {

            // The view has its real size only here, so grid size, cell size and the column buffer
            // are computed at this point. With a 1080 px width and 60 px side margins, the grid is
            // 960 px wide and split into 4 cells of 240 px.
            override fun surfaceCreated(holder: SurfaceHolder) {
                Log.d(TAG, "Surface Created")
                chartGridWidth  = width.toFloat() -(chartMarginLeft+chartMarginRight)
                // A fresh buffer each time the surface is created, so columns drawn before are
                // dropped.
                circularArray = CircularArray(chartGridWidth.roundToInt())
                chartGridHeight = height.toFloat()- (chartMarginTop+chartMarginBottom)
                numColumns = 4
                numRows = (maxFrequency/ 500).toInt()
                cellHeight = (chartGridHeight / numRows).toInt()
                cellWidth = (chartGridWidth / numColumns).toInt()
                // Integer steps: with fftRate 20, 960 / 40 = 24, and 24 / 4 = 6 per grid cell.
                secondsStep= (chartGridWidth / (fftRate.toInt()*2)).toInt()/numColumns

                // Stops and waits for a leftover thread so two threads never draw on the same
                // surface.
                if (drawThread != null) {
                    Log.d(TAG, "Draw thread still active..")
                    drawThread?.running = false
                    try {
                        drawThread?.join()
                    } catch (e: InterruptedException) {
                        // ignore
                    }
                }

                surfaceReady = true

                // Allocate a new draw thread
                startDrawThread()

            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
                Log.d(TAG, "Surface Changed")
            }

            // Joins until it is not interrupted, then drops the thread reference and marks the
            // surface unusable so no control call reaches a thread that is gone.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // we have to tell thread to shut down & wait for it to finish, or else
                // it might touch the Surface after we return and explode
                drawThread?.running = false
                var retry = true
                while (retry) {
                    try {
                        drawThread?.join()
                        retry = false
                    } catch (e: InterruptedException) {
                        // we will try it again and again...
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
     * The loop repeats only when join throws. join(5000) returns after five seconds even if the
     * thread is still alive, and the reference is cleared anyway.
     */
    open fun stopDrawThread()
    {
        if (drawThread == null)
        {
            Log.d(TAG, "DrawThread is null")
            return
        }
        drawThread?.running = false
        var retry = true

        while (retry)
        {
            try
            {
                Log.d(TAG, "Request last frame")
                drawThread?.join(5000)
                retry = false
            }
            catch (e: Exception)
            {
                Log.e(TAG,"Could not join with draw thread",e)
            }
        }

        drawThread = null
    }

    fun startDrawThread() {
        // Starts a thread only with a ready surface and no existing thread; running is set before
        // start so the loop sees it from its first check.
        if (surfaceReady && drawThread == null) {
            drawThread = GartetraSpectrogramThread(this).apply {
                running = true
                start()
            }
        }
    }

    fun pauseDrawThread() {
        // isPaused changes only when a thread exists to receive the pause.
        if (surfaceReady && null != drawThread) {
            drawThread?.pause()
            isPaused = true
        }
    }

    fun resumeDrawThread() {
        if (surfaceReady && null != drawThread) {
            drawThread?.endPause()
            isPaused = false
        }
    }

    /**
     * Copies the columns into a row-major pixel array, aligned to the right. With widthC 960 and
     * 100 stored columns, empty is 860, so the columns fill x 860..959 and the rest stay 0, which
     * is transparent in ARGB_8888.
     */
    private fun prepareBitmap(widthC: Int, heightC: Int): Bitmap {
        val pixelMap = IntArray(widthC*heightC)
        // Same lock as drawChart and clear, so the buffer cannot change while it is copied.
        synchronized (this) {
            circularArray?.let {
                val empty = widthC-it.size()
                for (i in 0 until it.size()) {
                    for (j in 0 until heightC) {
                        try {
                            // Columns are as tall as the whole view, but only the first heightC
                            // rows are copied; a failing pixel is logged and skipped.
                            pixelMap[i + empty + j * widthC] = it[i][j]
                        }
                        catch (e: Exception){
                            Log.e(TAG, e.message.toString())
                        }
                    }
                }
            }
        }

        timeA = currentTimeMillis()
        val bitmap = Bitmap.createBitmap(
            pixelMap,
            widthC,
            heightC,
            Bitmap.Config.ARGB_8888)
        timeB = currentTimeMillis()

        return bitmap
    }

    private fun getNewColumn(): IntArray{
        // Sized to the view height, so rows below chartGridHeight stay transparent.
        val img = IntArray(height)
        // Llenamos el arreglo con la transparencia por defecto
        for (i in 0 until img.size) { img[i] = Color.TRANSPARENT }

        // With no pending spectrum the column stays fully transparent and the spectrogram still
        // scrolls by one pixel.
        inputQueue.peek()?.let {
            // Spreads the band indices of the peeked spectrum over the grid rows so that the first
            // row reads band 0 and the last reads the top band. With 513 bands and a grid 257 px
            // high the factor is 2.0, and row 256 reads band 512.
            bandScaleFactor = (it.size - 1).toFloat() / (chartGridHeight - 1)
            for (i in 0 until chartGridHeight.toInt()) {
                val x = ((i * bandScaleFactor).roundToInt())
                // Flips rows so band 0 lands at the bottom of the grid: grid row 0 goes to index
                // chartGridHeight - 1.
                val y = (chartGridHeight.toInt() - (i + 1))
                img[y] = gradientMap.getColorFromPosition(it[x])
            }
        }
        return  img
    }

    fun drawChart(canvas: Canvas) {
        // timeA - timeStart also covers building the new column and appending it, not just the
        // pixel copy.
        timeStart = currentTimeMillis()
        val img: IntArray = getNewColumn()
        synchronized (this) {
            circularArray?.let {
                // Dropping the oldest column before adding keeps the buffer at the grid width,
                // which produces the scrolling.
                if (it.size() == chartGridWidth.toInt()) it.popFirst()
                it.addLast(img)
            }
        }
        val bitmap = prepareBitmap((width-chartMarginLeft.toInt()-chartMarginRight.toInt()),
            (height-chartMarginBottom.toInt()-chartMarginTop.toInt()))

        // Black is cleared first so the transparent pixels of the bitmap show black.
        canvas.drawColor(Color.BLACK)
        timeFillBackground = currentTimeMillis()
        canvas.drawBitmap(bitmap, chartMarginLeft, chartMarginTop, null)
        canvas.save()
        drawGrid(canvas)
        timeDrawBitmap = currentTimeMillis()

        logDur(timeA-timeStart,
            timeB-timeA,
            timeFillBackground-timeB,
            timeDrawBitmap-timeFillBackground,
            timeDrawBitmap-timeStart)
    }

    /**
     * Draws the border, numColumns vertical lines and numRows horizontal lines spaced by the cell
     * sizes from surfaceCreated, along with their labels.
     */
    private fun drawGrid(canvas: Canvas) {
        val gridPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = gridColor
            strokeWidth = 1.0f
        }
        // Dibujamos el borde del grid
        canvas.drawRect(chartMarginLeft,
            chartMarginTop,
            (width-chartMarginRight),
            height-chartMarginBottom,
            gridPaint)
        // Dibujamos las líneas verticales y las etiquetas
        for (i in 1..numColumns) {
            canvas.drawLine(
                chartMarginLeft + i * cellWidth,
                chartMarginTop,
                chartMarginLeft + i * cellWidth,
                chartMarginTop + chartGridHeight,
                gridPaint)

                // With secondsStep 6 the labels read 6, 12, 18, and the last line shows the unit
                // "s" instead of a value.
                val msg = if(i != numColumns) (secondsStep*i).toString() else xAxisUnit

                canvas.drawText(
                    msg,
                    (chartMarginLeft + i * cellWidth)-(textBounds.width()/2),
                    height.toFloat(),
                    gridValuePaint)

        }
        // Dibujamos las líneas horizontales y las etiquetas
        for (i in 0 until numRows) {
            /* Con el caso -> i = 0 escribimos el nombre de la unidad del eje
            * en lugar del valor
            */
            canvas.drawLine(
                chartMarginLeft,
                chartMarginTop + i * cellHeight,
                chartMarginLeft + chartGridWidth,
                chartMarginTop + i * cellHeight,
                gridPaint)

            // With 8 rows, row 1 reads 3.5 and row 7 reads 0.5, counting down from the top.
            val msg = if(i != 0) ((numRows-i)*kHzStep).toString() else yAxisUnit
            canvas.drawText(msg,
                0f,
                (chartMarginTop + i * cellHeight)+(textBounds.height()/2),
                gridValuePaint)
        }
    }

    /**
     * Measures "0.0" with the label paint; the result sizes the margins and offsets every label.
     */
    private fun getTextBounds(): Rect {
        val p: Paint = getNumPaint()
        val numberForSize = "0.0"
        val bounds = Rect()
        p.getTextBounds(numberForSize, 0, numberForSize.length, bounds)
        return bounds
    }

    private fun getNumPaint(): Paint {
        return Paint().apply {
            typeface = Typeface.DEFAULT
            // The qualified reference reads the view's textSize; a bare textSize inside apply
            // would mean the Paint's own property.
            textSize = this@GartetraSpectrogramView.textSize.toFloat()
            color = gridColor
        }
    }

    /**
     * setNewSpectrum uses the new value on the next spectrum; the rows and their labels follow it
     * at once (cellHeight stays 0 until surfaceCreated sizes the grid).
     */
    fun setMaxFrequency(frequency: Int) {
        maxFrequency = frequency.toFloat()
        // For example, 3000 Hz gives 6 rows, each a sixth of the grid height.
        numRows = (maxFrequency / 500).toInt()
        cellHeight = (chartGridHeight / numRows).toInt()
        invalidate()
    }

    private var secondsStep = 4
    /**
     * Matches the 500 Hz per row used to compute numRows.
     */
    private var kHzStep = 0.5
    val yAxisUnit = "kHz"
    val xAxisUnit = "s"
    private var fftRate: Double = 20.0
    fun setSecondsStep(FftRateVal: Double) {
        fftRate = FftRateVal
        // Before surfaceCreated chartGridWidth is 0, so this gives 0; surfaceCreated recomputes it
        // from the stored fftRate.
        secondsStep = (chartGridWidth / (FftRateVal.toInt() * 2)).toInt() / numColumns
    }

    private fun logDur(dA: Long, dB:Long, dFill: Long, dDraw: Long, dTotal: Long) {
       Log.v(TAG, "Duration(ms) - A: " + dA + System.getProperty("line.separator")
                    + "Duration(ms) - B: "  + dB + System.getProperty("line.separator")
                   + "Duration(ms) - Fill Background: " + dFill + System.getProperty("line.separator")
                   + "Duration(ms) - drawBitmap: " + dDraw + System.getProperty("line.separator")
                   + "Duration(ms) - Total: " + dTotal + System.getProperty("line.separator"))
    }

    private fun normalizeAndClampSpectrum(spectrum: FloatArray, bandCount: Int) {
        // Adding abs(minAmplitude) shifts the range to start at 0 while minAmplitude is not
        // positive. With -45..45, -45 maps to 0, 0 to 0.5 and 45 to 1.
        val min    = abs(minAmplitude)
        val length = maxAmplitude-minAmplitude

        for (i in spectrum.indices) spectrum[i] += min
        for (i in spectrum.indices) spectrum[i] /= length
        // Values outside the amplitude range are clamped, so gradient lookups always receive 0..1.
        for (i in 0 until bandCount) spectrum[i] = MathUtils.clamp(spectrum[i], 0f, 1f)

    }

    fun setNewSpectrum(spectrumData: SpectrumData?) {
        // A null spectrum is ignored and the pending one stays in place.
        if (spectrumData != null) {
            val maxStatFreq = spectrumData.statistics.maxFrequency

            // Keeps only the bands up to maxFrequency. With 1024 bands, maxFrequency 4000 and a
            // statistics maximum of 8000: ceil(1023 * 0.5) = 512, so 513 bands are kept; never
            // more than the spectrum holds.
            val currentBandCount = minOf(
                ceil(((spectrumData.bandCount - 1) * (maxFrequency / maxStatFreq))).toInt() + 1,
                spectrumData.spectrum.size)

            // A copy, so normalising never alters the caller's spectrum.
            val bands: FloatArray = spectrumData.spectrum.copyOfRange(0, currentBandCount)

            normalizeAndClampSpectrum(bands, currentBandCount)

            // Drops any spectrum not yet replaced, so the view always shows the newest one.
            inputQueue.poll()
            inputQueue.add(bands)

            Log.d(TAG, "Spectrum Data: "+spectrumData)
        }
    }

    fun clear() {
        // Empties the columns under the drawing lock, so the next bitmap starts blank; before
        // surfaceCreated there is nothing to clear.
        synchronized(this) {
            circularArray?.clear()
        }
    }
}
