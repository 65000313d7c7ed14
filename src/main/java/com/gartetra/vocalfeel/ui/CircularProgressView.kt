/*
 * Draws a ProgressBar as a ring: a full background track, a gradient arc whose sweep follows
 * progress, a value line just above the centre and a unit line just below it. Each constructor
 * sets defaults and creates the arc paint, then init reads styled attributes and builds the other
 * paints, so the text setters, which measure with those paints, work only after construction.
 * onMeasure forces a square, onSizeChanged derives the diameter, arc bounds and gradient shader,
 * and draw paints everything from those cached values.
 */
package com.gartetra.vocalfeel.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.gartetra.vocalfeel.R

class CircularProgressView : ProgressBar {

    private lateinit var backgroundPaint: Paint
    private lateinit var archPaint: Paint
    private lateinit var valueTextPaint: Paint
    private lateinit var unitOfMeasureTextPaint: Paint

    /**
     * Side of the square view in pixels; it stays 0 until onSizeChanged supplies a real size.
     */
    private var diameter: Float = 0f
    private val defaultThickness = 16f
    private val defaultStartAngle = 270f
    private val defaultTextSize = 16f
    /**
     * Pixel gap kept between the centre line and each text line.
     */
    private val lineSpacing = 8

    private var endColor: Int = 0
    private var startColor: Int = 0
    private var thickness: Float = 0f
    private var textSize = defaultTextSize
    /**
     * Degrees the canvas is rotated before drawing arcs; 0 is three o'clock, so the default 270
     * starts the arc at twelve o'clock.
     */
    private var startAngle = 0f

    /**
     * Rectangle that both arcs follow, also used as the centre for the gradient and the text.
     */
    private val bounds = RectF()

    /**
     * The setter measures the text once, with the current value paint, and caches its size so draw
     * can centre it without measuring on every frame.
     */
    var valueText: CharSequence? = null
        set(value) {
            field = value
            valueTextBounds = Rect()
            value.toString().let {
                valueTextPaint.getTextBounds(it, 0, value.toString().count(), valueTextBounds)
            }
            invalidate()
        }

    private lateinit var valueTextBounds: Rect

    var unitOfMeasureText: CharSequence? = null
        set(value) {
            field = value
            unitOfMeasureTextBounds = Rect()
            value.toString().let {
                unitOfMeasureTextPaint.getTextBounds(it, 0, value.toString().count(), unitOfMeasureTextBounds)
            }
            invalidate()
        }

    private lateinit var unitOfMeasureTextBounds: Rect

    constructor(context: Context?) : super(context) {
        endColor = super.getSolidColor()
        startColor = super.getSolidColor()
        thickness = defaultThickness
        startAngle = defaultStartAngle
        // The arc paint is created here rather than in init, because init only updates its stroke
        // width after reading the thickness attribute.
        archPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = thickness
            strokeCap = Paint.Cap.ROUND
        }
        init(null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        endColor = super.getSolidColor()
        startColor = super.getSolidColor()
        thickness = defaultThickness
        startAngle = defaultStartAngle
        archPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = thickness
            strokeCap = Paint.Cap.ROUND
        }
        init(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        endColor = super.getSolidColor()
        startColor = super.getSolidColor()
        thickness = defaultThickness
        startAngle = defaultStartAngle
        archPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = thickness
            strokeCap = Paint.Cap.ROUND
        }
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        // During construction width and height are still 0, so this yields 0; the usable diameter
        // comes from onSizeChanged.
        diameter = kotlin.math.min(width, height).toFloat()

        // Attributes missing from the layout fall back to the defaults given here; recycle runs in
        // finally so the typed array is released even if a read throws.
        context.theme.obtainStyledAttributes(attrs, R.styleable.CircularProgressView, 0, 0).run {
            try {
                // getDimension returns pixels, so the 16f default is used as 16 raw pixels, not
                // 16dp.
                thickness = getDimension(R.styleable.CircularProgressView_progressArcThickness, defaultThickness)
                startAngle = getFloat(R.styleable.CircularProgressView_progressStartAngle, defaultStartAngle)
                startColor = getColor(R.styleable.CircularProgressView_progressArcStartColor, ContextCompat.getColor(context, R.color.colorAccent))
                endColor = getColor(R.styleable.CircularProgressView_progressArcEndColor, ContextCompat.getColor(context, R.color.colorAccent))
                textSize = getDimension(R.styleable.CircularProgressView_progressTextSize, defaultTextSize)
            } finally {
                recycle()
            }
        }

        archPaint.strokeWidth = thickness

        backgroundPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = thickness
            strokeCap = Paint.Cap.ROUND
            color = ContextCompat.getColor(context, R.color.colorPrimaryLight)
        }

        unitOfMeasureTextPaint = Paint().apply {
            isAntiAlias = true
            textSize = this@CircularProgressView.textSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            color = ContextCompat.getColor(context, R.color.colorAccent)
        }

        valueTextPaint = Paint().apply {
            isAntiAlias = true
            textSize = this@CircularProgressView.textSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            color = ContextCompat.getColor(context, R.color.colorPrimaryText)
        }

        // Removes the inherited progress drawable, leaving the arcs drawn in draw as the only
        // progress display.
        progressDrawable = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The smaller spec size wins: a 300 by 200 spec measures as 200 by 200.
        val diameter = if (width > height) height else width
        setMeasuredDimension(diameter, diameter)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        diameter = kotlin.math.min(w, h).toFloat()
        updateBounds()
        // Start colour at 0, end colour by 90% of the turn, then back to the start colour at 100%
        // so the ring has no hard seam. The shader follows the canvas rotation in draw, so the
        // gradient begins where the arc begins.
        val colors = intArrayOf(startColor, endColor, startColor)
        val positions = floatArrayOf(0.0f, 0.9f, 1.0f)
        val sweepGradient = SweepGradient(bounds.centerX(), bounds.centerY(), colors, positions)
        archPaint.shader = sweepGradient
    }

    private fun updateBounds() {
        // The stroke is centred on the path, so insetting by the thickness keeps it inside the
        // view: diameter 200 and thickness 16 give bounds 16..184, centred at 100.
        val inset = backgroundPaint.strokeWidth
        bounds.set(inset, inset, diameter  - thickness, diameter  - thickness)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        canvas.save()
        // Rotating about the ring centre lets both arcs start at 0 degrees while appearing at
        // startAngle.
        canvas.rotate(startAngle, bounds.centerX(), bounds.centerY())
        canvas.drawArc(bounds, 0f, 360f, false, backgroundPaint)
        // The sweep is progress times 3.6 degrees: progress 25 gives 90 degrees, and 100 gives a
        // full circle.
        canvas.drawArc(bounds, 0f, progress * 3.6f, false, archPaint)
        canvas.restore()

        if (valueText != null) {
            // The value baseline sits half the text height plus the spacing above centre: a 20 px
            // tall value lands 18 px above it.
            val textOffset = if (valueText != null) valueTextBounds.height() / 2 + lineSpacing else 0
            canvas.drawText(
                valueText?.toString() ?: "",
                bounds.centerX() - (valueTextBounds.width() / 2),
                bounds.centerY() - textOffset,
                valueTextPaint
            )
        }

        if (unitOfMeasureText != null) {
            // The unit text moves below centre only when a value line is present; without one its
            // baseline sits on the centre line.
            val textOffset = if (valueText != null) unitOfMeasureTextBounds.height() / 2 + lineSpacing else 0
            canvas.drawText(
                unitOfMeasureText?.toString() ?: "",
                bounds.centerX() - (unitOfMeasureTextBounds.width() / 2),
                bounds.centerY() + textOffset,
                unitOfMeasureTextPaint
            )
        }
    }
}
