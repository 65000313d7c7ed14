/*
 * Precomputes stepCount colors by painting a vertical black, blue, red, yellow and white gradient
 * into a one-pixel-wide bitmap, then copying each row's pixel into an array. Each lookup is then
 * just a clamp, a multiply and an array read. The order in init matters: scalingFactor and the
 * bitmap must exist before the pixels are read.
 */
package com.gartetra.vocalfeel.ui.spectrogram

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.Range
import kotlin.math.roundToInt

/**
 * GradientMap - Maps normalized value to gradient color
 */
class GradientMap(val stepCount: Int) {
    private lateinit var bitmap: Bitmap
    private val colors: IntArray = IntArray(stepCount)
    private var scalingFactor: Float = 1f

    init {
        // Using stepCount - 1 maps position 1 to the last index. With 256 steps, 0.5 * 255 =
        // 127.5, which rounds to index 128.
        scalingFactor = (stepCount - 1).toFloat()
        generateBitmap()
        for (i in 0 until stepCount) {
            colors[i] = bitmap.getPixel(0, i)
        }
    }

    fun getColorFromPosition(position: Float): Int {
        // Input outside the range, such as 1.7, is clamped to 1, which keeps the index within
        // bounds.
        val clampedPosition = Range(0f, 1f).clamp(position)
        val index = (clampedPosition * this.scalingFactor).roundToInt()
        return colors[index]
    }

    /**
     * Generate Bitmap with gradient
     */
    private fun generateBitmap() {
        bitmap = Bitmap.createBitmap(1, stepCount, Bitmap.Config.ARGB_8888)

        val linearGradient = getGradientPaint()
        val canvas = Canvas(bitmap)
        canvas.drawRect(0f, 0f, 1f, stepCount.toFloat(), linearGradient)
        canvas.save()
    }

    /**
     * Returns a paint with a black-to-white linear gradient through specific colors
     */
    private fun getGradientPaint(): Paint {
        val colors = intArrayOf(Color.BLACK, Color.BLUE, Color.RED, Color.YELLOW, Color.WHITE)
        val stops = floatArrayOf(0f, 0.4f, 0.8f, 0.9f, 1.0f)
        val paint = Paint()

        paint.shader = LinearGradient(
            0f, 0f, 0f, stepCount.toFloat(),
            colors, stops, Shader.TileMode.CLAMP
        )

        return paint
    }
}
