/*
 * Draws a square circular countdown display and runs the countdown that feeds it. onDraw paints a
 * filled disc, a full background ring and a progress arc covering drawUpto / maxValue of a turn,
 * then centres the main text (prefix + text + suffix), with optional top text, an arrow bitmap
 * after it, and bottom text. A CountDownTimer built by setCountDown advances drawUpto once per
 * second and takes its label from CircularTimerListener.updateDataOnTick, while the shared
 * TimerModel keeps the remaining time. A listener must be set through setCircularTimerListener
 * before a start method, because the start methods only start an already built timer, and
 * pauseTimer stores the remaining milliseconds in isPausedTimeLeft, which the next setCountDown
 * uses to resume part way.
 */
package com.meldevia.alldone.ui.focus

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.CountDownTimer
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.getPx

import timber.log.Timber

@Suppress("unused")
class CircularTimerView : View {

    /**
     * Passed to obtainStyledAttributes in initPaints; the three-argument constructor stores it
     * before calling initPaints so the style is applied.
     */
    var defStyleAttr = 0
    private var circularTimerListener: CircularTimerListener? = null
    /**
     * Rebuilt by setCountDown on every setCircularTimerListener call; the start and stop methods
     * only report false while it is still null.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Remaining milliseconds captured at pause; a non-null value marks the paused state, which
     * setCountDown uses to start part way and startTimer uses to choose resume over a fresh start.
     */
    var isPausedTimeLeft: Float? = null
    var isPausedAngle: Float? = null

    constructor(context: Context) : super(context) {
        initPaints(context, null)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        this.defStyleAttr = defStyleAttr
        initPaints(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0) {
        initPaints(context, attributeSet)
    }

    /**
     * The progress bar color
     */
    @ColorInt
    private var progressColor = 0

    /**
     * The background color
     */
    @ColorInt
    private var backgroundColor = 0

    /**
     * The progress bar background color. The background behind the progress bar
     */
    @ColorInt
    private var progressBackgroundColor = 0

    /**
     * The thickness of the progress bar
     */
    var strokeWidthDimension = 0f
        set(width) {
            field = width
            // initPaints assigns this property before creating the paint, so the check skips the
            // paint then, and initPaints applies the same density scaling itself afterwards.
            // Example: 10 at density 2.0 gives a 20 px stroke.
            if (::progressBarPaint.isInitialized) {
                progressBarPaint.strokeWidth = width * resources.displayMetrics.density
            }
            invalidate()
        }

    /*
     * The width of the background behind the circularview
     */
    var backgroundWidth = 0f
        set(width) {
            field = width
            // Same ordering guard as strokeWidthDimension: initPaints sets this before
            // progressBarBackgroundPaint exists.
            if (::progressBarBackgroundPaint.isInitialized) {
                progressBarBackgroundPaint.strokeWidth = width * resources.displayMetrics.density
            }
            invalidate()
        }

    /**
     * The current progress of the progress bar
     */
    var drawUpto = 0f

    /**
     * The maximum allowed progress value
     */
    var maxValue = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Whether paint the corners of the progress bar as rounded or not
     */
    private var roundedCorners = false

    /**
     * The text color to be displayed in the view
     */
    @ColorInt
    private var progressTextColor = Color.BLACK

    /**
     * The text size to be displayed in the view
     */
    private var textSize = 18f

    /**
     * Text to be displayed in the view
     */
    private var text: String? = ""

    /**
     * The text to be displayed above the main text
     */
    private var topText: String? = ""

    /**
     * The text to be displayed below the main text
     */
    private var bottomText: String? = ""

    /**
     * The suffix text to be displayed in the view
     */
    private var suffix: String? = ""

    /**
     * The prefix text to be displayed in the view
     */
    private var prefix: String? = ""

    /**
     * The angle about which you want the progressbar to start drawing
     */
    var startingAngle = 270
        set(startingAngle) {
            field = startingAngle
            invalidate()
        }

    /**
     * The paint for view background
     */
    private lateinit var backgroundPaint: Paint

    /**
     *  The paint for text
     */
    private lateinit var textPaint: Paint

    /**
     *  The paint for second text
     */
    private lateinit var textPaintSecondary: Paint

    /**
     * The paint for the background of the progress bar
     */
    private lateinit var progressBarBackgroundPaint: Paint

    /**
     * The paint for the progrees bar
     */
    private lateinit var progressBarPaint: Paint

    /**
     * Half the smaller side, set in onSizeChanged; it stays 0 until the first layout, so earlier
     * draws produce zero-size shapes.
     */
    private var radius = 0f
    /**
     * Reused on every draw instead of allocating a new rectangle.
     */
    private val arcBounds = RectF()

    /**
     *  The text color to be displayed in the view
     */
    var textColor: Int
        /**
         * Returns the stored int, which setTextColor(String) does not update, so it can differ
         * from the painted color.
         */
        @ColorInt get() = progressTextColor
        set(color) {
            progressTextColor = color
            textPaint.color = color
            invalidate()
        }

    /**
     * The current progress of the progress bar
     */
    var progress: Float
        get() = drawUpto
        set(progress) {
            // Unlike writing drawUpto directly, going through this setter redraws the view.
            drawUpto = progress
            invalidate()
        }

    /**
     * The current progress of the progress bar
     *
     * @return Progress in percent between 0-100
     */
    val progressPercentage: Float
        get() = drawUpto / maxValue * 100

    /**
     * Reads the styleable attributes, falling back to the defaults given here, and creates every
     * paint onDraw uses; it must finish before any color or text setter touches the lateinit
     * paints.
     */
    private fun initPaints(context: Context, attributeSet: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(
            attributeSet, R.styleable.CircularTimerView, defStyleAttr, 0
        )
        progressColor = typedArray.getColor(
            R.styleable.CircularTimerView_cv_progressColor,
            Color.BLUE
        )
        backgroundColor = typedArray.getColor(
            R.styleable.CircularTimerView_cv_backgroundColor,
            Color.GRAY
        )
        progressBackgroundColor = typedArray.getColor(
            R.styleable.CircularTimerView_cv_progressBackgroundColor,
            Color.GRAY
        )
        // Goes through the property setter, whose isInitialized guard matters here because the
        // paint is created further down.
        strokeWidthDimension = typedArray.getFloat(
            R.styleable.CircularTimerView_cv_stroke_width,
            10f
        )
        backgroundWidth = typedArray.getFloat(
            R.styleable.CircularTimerView_cv_background_stroke_width,
            10f
        )
        roundedCorners = typedArray.getBoolean(
            R.styleable.CircularTimerView_cv_rounded_corners,
            false
        )
        maxValue = typedArray.getFloat(R.styleable.CircularTimerView_cv_max_value, 100f)
        progressTextColor = typedArray.getColor(
            R.styleable.CircularTimerView_cv_progressTextColor,
            Color.BLACK
        )
        // The default size comes from getPx(46); the secondary text paint below uses a fixed
        // getPx(18) instead of an attribute.
        textSize = typedArray.getDimension(
            R.styleable.CircularTimerView_cv_progressTextSize,
            getPx(46).toFloat()
        )
        // getString returns null when the attribute is absent; onDraw turns a null or empty prefix
        // and suffix into empty strings.
        suffix = typedArray.getString(R.styleable.CircularTimerView_cv_suffix_text)
        prefix = typedArray.getString(R.styleable.CircularTimerView_cv_prefix_text)
        text = typedArray.getString(R.styleable.CircularTimerView_cv_progress_text)
        startingAngle =
            typedArray.getInt(R.styleable.CircularTimerView_cv_start_angle, 270)

        // imagePaint is lateinit and onDraw uses it for the arrow bitmap, so it has to be created
        // here.
        imagePaint = Paint()

        // The drawable is converted at its intrinsic size; if getDrawable returns null the arrow
        // is simply not drawn.
        arBitmap = ContextCompat.getDrawable(context, R.drawable.icon_arrow_right_grey)?.toBitmap()

        // Init the progress circularview paint
        progressBarPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        progressBarPaint.style = Paint.Style.FILL
        progressBarPaint.color = progressColor
        progressBarPaint.style = Paint.Style.STROKE
        progressBarPaint.strokeWidth = strokeWidthDimension * resources.displayMetrics.density
        if (roundedCorners) {
            progressBarPaint.strokeCap = Paint.Cap.ROUND
        } else {
            progressBarPaint.strokeCap = Paint.Cap.BUTT
        }
        // Masking with 0xFFFFFF drops the alpha byte and a six-digit string parses as fully
        // opaque, so transparency from the attribute is lost: 0x80FF0000 becomes "#FF0000", i.e.
        // 0xFFFF0000. The same masking is repeated for the other paints below.
        val hex = String.format("#%06X", 0xFFFFFF and progressColor)
        progressBarPaint.color = Color.parseColor(hex)

        // Init the progress circularview background paint
        progressBarBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        progressBarBackgroundPaint.style = Paint.Style.FILL
        progressBarBackgroundPaint.color = progressBackgroundColor
        progressBarBackgroundPaint.style = Paint.Style.STROKE
        progressBarBackgroundPaint.strokeWidth =
            backgroundWidth * resources.displayMetrics.density
        progressBarBackgroundPaint.strokeCap = Paint.Cap.SQUARE

        val progressBackgroundColorHex =
            String.format("#%06X", 0xFFFFFF and progressBackgroundColor)
        progressBarBackgroundPaint.color = Color.parseColor(progressBackgroundColorHex)

        // Init the paint used to fill the background of the view
        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.color = backgroundColor

        val hexColor = String.format("#%06X", 0xFFFFFF and backgroundColor)
        backgroundPaint.color = Color.parseColor(hexColor)

        // Recycle
        typedArray.recycle()

        // Init the main text paint
        textPaint = TextPaint()
        textPaint.color = progressTextColor
        val textHex = String.format("#%06X", 0xFFFFFF and progressTextColor)
        textPaint.color = Color.parseColor(textHex)
        textPaint.textSize = textSize
        textPaint.isAntiAlias = true

        // Init the secondary text paint
        textPaintSecondary = TextPaint()
        // Top and bottom texts use this paint; its color is a fixed resource, not an attribute.
        textPaintSecondary.color = ContextCompat.getColor(context, R.color.grey)
        textPaintSecondary.textSize = getPx(18).toFloat()
        textPaintSecondary.isAntiAlias = true
    }

    override fun onSizeChanged(pW: Int, pH: Int, pOldW: Int, pOldH: Int) {
        super.onSizeChanged(pW, pH, pOldW, pOldH)
        // Takes the smaller side so the circle fits; onMeasure already asks for a square, so both
        // sides normally match.
        val size = pW.coerceAtMost(pH)
        radius = size / 2.0f
    }

    override fun onMeasure(pWidthMeasureSpec: Int, pHeightMeasureSpec: Int) {
        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec)

        // Get the current measured size
        val width = MeasureSpec.getSize(pWidthMeasureSpec)
        // getSize ignores the measure mode, so an UNSPECIFIED spec is treated like an exact size
        // of whatever value it carries.
        val height = MeasureSpec.getSize(pHeightMeasureSpec)

        // Get the smallest value between height and width
        val finalValue = width.coerceAtMost(height)

        // Set the measured dimensions
        setMeasuredDimension(finalValue, finalValue)
    }

    private lateinit var imagePaint: Paint
    var arBitmap: Bitmap? = null

    override fun onDraw(pCanvas: Canvas) {
        super.onDraw(pCanvas)

        // Draws the background circle of the view
        pCanvas.drawCircle(radius, radius, radius / 3 * 2, backgroundPaint)

        // Draws the background circle of the progress bar of the view
        arcBounds[radius / 3, radius / 3, radius * 2 - radius / 3] =
            radius * 2 - radius / 3
        // arcBounds is inset by radius/3 on every side, so the ring's centre line has radius 2/3
        // of radius, the same as the disc edge. Example: radius 300 gives bounds 100..500 and a
        // ring of radius 200 around (300, 300).
        pCanvas.drawArc(arcBounds, 0f, 360f, false, progressBarBackgroundPaint)

        // Draws the progress bar of the view
        val angle = startingAngle
        // Angles run clockwise from 3 o'clock, so the default 270 starts at 12 o'clock. The sweep
        // is drawUpto / maxValue of a turn: 25 of 100 sweeps 90 degrees, and a maxValue of 0 makes
        // the ratio infinite or NaN.
        pCanvas.drawArc(
            arcBounds,
            angle.toFloat(),
            360 * (drawUpto / maxValue),
            false,
            progressBarPaint
        )

        // Adds suffix and prefix text to the main text
        if (TextUtils.isEmpty(suffix)) {
            // Null is replaced because Kotlin string concatenation would otherwise insert the word
            // "null".
            suffix = ""
        }

        if (TextUtils.isEmpty(prefix)) {
            prefix = ""
        }

        // The main text is only drawn when text itself is non-empty, so a prefix or suffix alone
        // never shows.
        val textToDraw = prefix + text + suffix

        // Error prevention
        if (!TextUtils.isEmpty(text)) {
            // Draws the main text
            val textHeight = textPaint.descent() + textPaint.ascent()
            val textOffset = (width - textPaint.measureText(textToDraw)) / 2.0f
            // ascent is negative, so textHeight is negative and this baseline lands below the
            // centre by half the glyph height, centring the text vertically. Example: ascent -40
            // and descent 10 give textHeight -30 and a baseline at width/2 + 15. width serves both
            // axes because the view is square.
            val verticalTextOffset = (width - textHeight) / 2.0f

            pCanvas.drawText(
                textToDraw, textOffset, verticalTextOffset,
                textPaint
            )
        }

        // Error prevention
        if (!TextUtils.isEmpty(topText)) {
            // Draws the above text of the main text
            val topTextHeight = textPaintSecondary.descent() + textPaintSecondary.ascent()
            // Shadows the field with a non-null local for measuring and drawing.
            val topText = topText ?: ""
            val textOffset =
                (width - textPaintSecondary.measureText(topText)) / 2.0f
            // Same centring as the main text, shifted up by getPx(53).
            val verticalTextOffset = (width - topTextHeight) / 2.0f - getPx(53)

            pCanvas.drawText(
                topText, textOffset, verticalTextOffset,
                textPaintSecondary
            )


            // The arrow starts exactly where the centred top text ends (offset plus text width)
            // and is drawn at the bitmap's own size, its top getPx(70) above the centred baseline.
            arBitmap?.let {
                val left =
                    (width - textPaintSecondary.measureText(topText)) / 2.0f + textPaintSecondary.measureText(
                        topText
                    )
                val top = (width - topTextHeight) / 2.0f - getPx(70)
                val right =
                    (width - textPaintSecondary.measureText(topText)) / 2.0f + textPaintSecondary.measureText(
                        topText
                    ) + it.width
                val bottom = (width - topTextHeight) / 2.0f - getPx(70) + it.height

                val dstRect = RectF(left, top, right, bottom)
                pCanvas.drawBitmap(it, null, dstRect, imagePaint)
            }
        }

        // Error prevention
        if (!TextUtils.isEmpty(bottomText)) {
            // Draws the below text of the main text
            val topTextHeight = textPaintSecondary.descent() + textPaintSecondary.ascent()
            val topText = bottomText ?: ""
            val textOffset =
                (width - textPaintSecondary.measureText(topText)) / 2.0f
            // Mirrors the top text: same centring, shifted down by getPx(53).
            val verticalTextOffset = (width - topTextHeight) / 2.0f + getPx(53)

            pCanvas.drawText(
                topText, textOffset, verticalTextOffset,
                textPaintSecondary
            )
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops ticks from changing state and invalidating a view that is no longer
        // attached.
        countDownTimer?.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Sets the color of the progress circularview
     */
    fun setProgressColor(@ColorInt pColor: Int) {
        // Unlike initPaints, this applies the color with its alpha intact.
        progressColor = pColor
        progressBarPaint.color = pColor

        invalidate()
    }

    /**
     * Only the paint changes and progressColor keeps its old value; parseColor throws
     * IllegalArgumentException on an unknown color string. The other String color setters behave
     * the same way.
     */
    fun setProgressColor(pColor: String) {
        progressBarPaint.color = Color.parseColor(pColor)

        invalidate()
    }

    /**
     * Sets the color of the view's background
     */
    override fun setBackgroundColor(@ColorInt pColor: Int) {
        backgroundColor = pColor
        backgroundPaint.color = pColor

        invalidate()
    }

    fun setBackgroundColor(pColor: String) {
        backgroundPaint.color = Color.parseColor(pColor)

        invalidate()
    }

    /**
     * Set the color of the background of the progress circularview
     */
    fun setProgressBackgroundColor(@ColorInt pColor: Int) {
        progressBackgroundColor = pColor
        progressBarBackgroundPaint.color = pColor

        invalidate()
    }

    fun setProgressBackgroundColor(pColor: String) {
        progressBarBackgroundPaint.color = Color.parseColor(pColor)

        invalidate()
    }

    fun setText(progressText: String?) {
        text = progressText
        invalidate()
    }

    fun getText(): String? = text

    fun setTopText(text: String?) {
        topText = text
        invalidate()
    }

    fun setBottomText(text: String?) {
        bottomText = text
        invalidate()
    }

    /**
     * Set the text color
     */
    fun setTextColor(pColor: String) {
        textPaint.color = Color.parseColor(pColor)
        invalidate()
    }

    fun setSuffix(suffix: String?) {
        this.suffix = suffix
        invalidate()
    }

    fun getSuffix(): String? = suffix

    fun getPrefix(): String? = prefix

    fun setPrefix(prefix: String?) {
        this.prefix = prefix
        invalidate()
    }

    /**
     * Stores the listener, cancels any running countdown and builds a new one for the given
     * seconds without starting it, so a start method must follow.
     */
    fun setCircularTimerListener(
        circularTimerListener: CircularTimerListener,
        maxTimeInSeconds: Long
    ) {
        this.circularTimerListener = circularTimerListener
        countDownTimer?.cancel()
        setCountDown((maxTimeInSeconds * 1000), circularTimerListener)
    }

    private fun setCountDown(
        countdownTimeInMilliSeconds: Long,
        circularTimerListener: CircularTimerListener
    ) {

        // When resuming, continue from the time already elapsed before the pause
        var alreadyProgress = 0L
        // When paused, the elapsed part is the total minus the remainder, and progress is set to
        // that share of maxValue. Example: a 60 s total with 45000 ms left gives alreadyProgress
        // 15000 and progress 15000 * 100 / 60000 = 25.
        isPausedTimeLeft?.let {
            alreadyProgress = countdownTimeInMilliSeconds - it.toLong()
            progress = (alreadyProgress * maxValue) / countdownTimeInMilliSeconds
        }

        // Runs only for the time still left, ticking once per second.
        countDownTimer = object : CountDownTimer(
            countdownTimeInMilliSeconds - alreadyProgress,
            1 * 1000.toLong()
        ) {
            override fun onTick(milliSeconds: Long) {
                // Adds one second's share of 100 per tick, which matches maxValue only when it is
                // 100, as the start methods set it. Example: a 60000 ms countdown adds 100000 /
                // 60000 ≈ 1.67 each tick.
                drawUpto += 100000.0f / countdownTimeInMilliSeconds
                text = circularTimerListener.updateDataOnTick(milliSeconds)
                invalidate()
            }

            override fun onFinish() {
                // Sets the ring to full however many ticks actually ran.
                drawUpto = maxValue
                circularTimerListener.onTimerFinished()
                invalidate()
            }
        }
    }

    /**
     * Updates the model's duration and rebuilds the countdown if a listener is already set;
     * nothing is started.
     */
    fun setTime(timeInSeconds: Long) {
        val countdownMillies = timeInSeconds * 1000
        timerModel.setTime(countdownMillies)
        circularTimerListener?.let {
            setCircularTimerListener(it, timeInSeconds)
        }
    }

    /**
     * Every view gets the same TimerModel object, so the remaining time it holds is shared rather
     * than per view.
     */
    val timerModel: TimerModel by lazy {
        TimerModel
    }

    /**
     * Resumes the model when a pause is recorded, otherwise resets progress to 0 of 100 and starts
     * the model with timeLeftInSeconds. Either way it then starts the countdown built earlier by
     * setCountDown, returning false if none exists.
     */
    fun startTimer(timeLeftInSeconds: Float): Boolean {
        if (isPausedTimeLeft != null) {
            Timber.d("TIMER startTimer RESUME")
            timerModel.resume()
            // Cleared only here, after resumeTimer's setCountDown has already read it; clearing it
            // earlier would make the rebuilt countdown run the full duration from zero.
            isPausedTimeLeft = null
        } else {
            Timber.d("TIMER startTimer START ${timeLeftInSeconds * 1000}")
            timerModel.start((timeLeftInSeconds * 1000).toLong())
            maxValue = 100f
            drawUpto = 0f
            isPausedTimeLeft = null
        }

        countDownTimer?.let {
            it.start()
            return true
        }?: run {
            return false
        }
    }

    /**
     * Unlike startTimer, it keeps the drawUpto that setCountDown derived from the pause and leaves
     * isPausedTimeLeft set, so a later startTimer takes the resume branch.
     */
    fun startTimerFromBackground(timeLeftInSeconds: Float): Boolean {
        Timber.d("TIMER startTimer START ${timeLeftInSeconds * 1000}")
        maxValue = 100f
        timerModel.start((timeLeftInSeconds * 1000).toLong())

        countDownTimer?.let {
            it.start()
            return true
        }?: run {
            return false
        }
    }

    /**
     * Cancels the countdown but keeps drawUpto, so the ring stays where it stopped until a fresh
     * start resets it; returns false when no countdown was ever built.
     */
    fun stopTimer(): Boolean {
        Timber.d("TIMER stopTimer")
        maxValue = 100f
        timerModel.stop()
        isPausedTimeLeft = null
        countDownTimer?.let {
            it.cancel()
            return true
        }?: return false

    }

    fun pauseTimer() {
        // Takes the remaining time from the model before pausing it; this value later sets
        // setCountDown's resume point.
        isPausedTimeLeft = timerModel.getRemainingMilliseconds().toFloat()
        timerModel.pause()
        countDownTimer?.cancel()
        Timber.d("TIMER pauseTimer max: $maxValue isPausedTimeLeft: $isPausedTimeLeft drawUpto $drawUpto")
    }

    /**
     * maxTime is the full duration in seconds, which setCountDown needs to compute the elapsed
     * part from the paused remainder. Without a stored listener no countdown is rebuilt before
     * startTimer runs.
     */
    fun resumeTimer(maxTime: Long) {
        if (isPausedTimeLeft != null && circularTimerListener != null) {
            setCircularTimerListener(circularTimerListener!!, maxTime)
        }
        startTimer(timerModel.getRemainingMilliseconds() / 1000f)
    }

    /**
     * time is treated as remaining milliseconds, since setCountDown subtracts it from maxTime *
     * 1000; the listener must already be set or the !! throws NullPointerException.
     */
    fun resumeTimerFromBackground(time: Float, maxTime: Long) {
        Timber.d("TIMER resumeTimerFromBackground  drawUpTo $drawUpto isPausedTimeLeft: $time remainingMilliseconds: ${timerModel.getRemainingMilliseconds()} max: $maxTime")

        isPausedTimeLeft = time
        setCircularTimerListener(circularTimerListener!!, maxTime)
        startTimerFromBackground(timerModel.getRemainingMilliseconds() / 1000f)
    }

}
