/*
 * Shared color constants and a helper that builds a rounded, outlined drawable.
 */
package com.galnotra.hr

import android.graphics.drawable.GradientDrawable

object Ui {
    /**
     * These literals exceed Int range as written, so toInt keeps their bits as a negative Int
     * color.
     */
    const val BG = 0xFF100E16.toInt()
    const val TEXT = 0xFFF4EFF8.toInt()
    const val DIM = 0xFFB0A6BE.toInt()
    const val CARD = 0xFF1E1A28.toInt()
    const val ROSE = 0xFFFF5078.toInt()
    const val AMBER = 0xFFFFC857.toInt()
    const val GREEN = 0xFF3CFF82.toInt()
    const val SOFT = 0xFFFF96AF.toInt()
    const val LINE = 0xFF3E364A.toInt()

    fun box(fill: Int, stroke: Int, r: Float, w: Int) = GradientDrawable().apply {
        setColor(fill); cornerRadius = r; setStroke(w, stroke)
    }
}
