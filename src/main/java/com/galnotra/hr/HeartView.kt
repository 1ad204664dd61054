/*
 * Draws a heart with the current pulse, or "--" when there is none. While the pulse is positive
 * and animations are enabled, each frame advances a beat phase from the real elapsed time, scales
 * the heart by two decaying bumps per beat, and schedules the next frame only while the view is
 * shown.
 */
package com.galnotra.hr

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import kotlin.math.exp

class HeartView(c: Context) : View(c) {
    var bpm = 0
        set(v) {
            if (field == v) return
            // Resets the frame clock when a pulse first appears, so animation starts from the
            // current moment.
            if (field == 0) at = SystemClock.uptimeMillis()
            field = v
            contentDescription = if (v > 0) tr(
                "Pulse: $v beats per minute",
                "Pouls : $v battements par minute",
            ) else tr(
                "No pulse yet",
                "Pas de pouls pour l'instant",
            )
            invalidate()
        }
    private var phase = 0f
    private var at = 0L
    /**
     * Phase is measured in fractions of a beat. The bump rises linearly until 0.04, peaking near
     * 0.70, then decays by exp(-9u).
     */
    private fun bump(t: Float, start: Float): Float {
        if (t < start) return 0f
        val u = t - start
        return exp(-u * 9f) * minOf(1f, u * 25f)
    }

    private val heart = Paint(Paint.ANTI_ALIAS_FLAG)
    private val num = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }
    private val unit = Paint(num).apply {
        typeface = Typeface.DEFAULT
    }
    private val path = Path().apply {
        // Un cœur de 46×45, centré en zéro.
        moveTo(0f, 22f)
        cubicTo(-4f, 18f, -23f, 5f, -23f, -9f)
        cubicTo(-23f, -18f, -17f, -23f, -11f, -23f)
        cubicTo(-6f, -23f, -2f, -20f, 0f, -16f)
        cubicTo(2f, -20f, 6f, -23f, 11f, -23f)
        cubicTo(17f, -23f, 23f, -18f, 23f, -9f)
        cubicTo(23f, 5f, 4f, 18f, 0f, 22f)
        close()
    }

    init {
        contentDescription = tr("No pulse yet", "Pas de pouls pour l'instant")
    }

    override fun onDraw(cv: Canvas) {
        val beat = bpm > 0 && ValueAnimator.areAnimatorsEnabled()
        val now = SystemClock.uptimeMillis()
        // Capping the elapsed time at 200 ms prevents a big phase jump after a stall. At 60 bpm, a
        // 16 ms frame adds 0.016 to the phase.
        if (beat) phase =
            (phase + (now - at).coerceIn(0L, 200L) * bpm / 60000f) % 1f
        at = now
        val pulse = if (beat) 0.16f * bump(phase, 0f) +
                0.07f * bump(phase, 0.28f) else 0f
        // The 46×45 heart fits inside 54×52 units, which leaves a margin. For a 270×260 view at
        // rest, s = 5 × 0.86 = 4.3.
        val s = minOf(width / 54f, height / 52f) * (0.86f + pulse)
        cv.save()
        cv.translate(width / 2f, height / 2f)
        cv.scale(s, s)
        heart.color = if (bpm > 0) Ui.ROSE else Ui.LINE
        cv.drawPath(path, heart)
        // Sizes are in heart units because the canvas is already scaled, so the text grows and
        // shrinks with the pulse.
        num.textSize = 18f
        unit.textSize = 5f
        cv.drawText(if (bpm > 0) "$bpm" else "--", 0f, 2.5f, num)
        unit.color = 0xFFFFFFFF.toInt()
        cv.drawText("BPM", 0f, 9.5f, unit)
        cv.restore()
        if (beat && isShown) postInvalidateOnAnimation()
    }

    override fun onVisibilityAggregated(v: Boolean) {
        super.onVisibilityAggregated(v)
        // Resets the frame clock and redraws, which restarts the frame loop that onDraw stops when
        // the view is hidden.
        if (v) {
            at = SystemClock.uptimeMillis()
            invalidate()
        }
    }
}
