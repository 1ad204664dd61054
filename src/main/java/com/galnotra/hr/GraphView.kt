/*
 * Draws the last hour of pulse points as a line chart with three labelled grid lines and a time
 * axis. set stores the points, rebuilds the spoken description and requests a redraw. onDraw reads
 * the clock on each pass, so points only slide left when something redraws the view.
 */
package com.galnotra.hr

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import java.text.DateFormat
import java.util.Date

class GraphView(c: Context) : View(c) {
    private var pts: List<HistoryLog.Point> = emptyList()
    private val density = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ui.ROSE
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val grid = Paint().apply { color = Ui.LINE; strokeWidth = density }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ui.DIM
        textSize = 11f * resources.displayMetrics.scaledDensity
    }
    private val path = Path()
    private val fmt = DateFormat.getTimeInstance(DateFormat.SHORT)

    /**
     * Replaces the whole list rather than appending to it. The summary it builds is what
     * accessibility services read out instead of the drawing.
     */
    fun set(p: List<HistoryLog.Point>) {
        pts = p
        // The average uses integer division, so it is truncated: 70, 71 and 71 give 70.
        contentDescription = if (p.isEmpty()) tr(
            "Last hour: no values",
            "Dernière heure : aucune valeur",
        ) else tr(
            "Last hour: between ${p.minOf { it.bpm }} and ${p.maxOf { it.bpm }}, average ${p.sumOf { it.bpm } / p.size}",
            "Dernière heure : entre ${p.minOf { it.bpm }} et ${p.maxOf { it.bpm }}, moyenne ${p.sumOf { it.bpm } / p.size}",
        )
        invalidate()
    }

    override fun onDraw(cv: Canvas) {
        val now = System.currentTimeMillis()
        val span = HistoryLog.KEEP_MS
        // Reserves room on the left for three-digit labels, and room at the bottom for one line of
        // time labels.
        val left = label.measureText("000") + 6f * density
        val bottom = height - label.textSize - 6f * density
        val top = label.textSize
        if (pts.isEmpty()) {
            val msg = tr(
                "The chart fills in while measuring",
                "Le graphique se remplit pendant la mesure",
            )
            cv.drawText(
                msg, ((width - label.measureText(msg)) / 2)
                    .coerceAtLeast(0f), height / 2f, label,
            )
            return
        }
        // Échelle : le plus serré qui contient, par paliers de 10.
        var lo = pts.minOf { it.bpm } / 10 * 10
        var hi = (pts.maxOf { it.bpm } + 9) / 10 * 10
        if (hi - lo < 30) {
            lo -= 10
            hi = lo + 40
        }
        // Puts lo on the bottom edge and hi on the top edge. hi - lo is at least 10 here, so the
        // division is safe.
        fun y(bpm: Int) = bottom - (bpm - lo) * (bottom - top) / (hi - lo)
        // Maps one hour ago to the left margin and now to just short of the right edge.
        fun x(t: Long) =
            left + (t - (now - span)).toFloat() * (width - left - 2f * density) / span
        // Draws grid lines at the bottom, middle and top values. The label offset of a third of
        // the text size roughly centres each number on its line.
        for (v in listOf(lo, (lo + hi) / 2, hi)) {
            cv.drawLine(left, y(v), width.toFloat(), y(v), grid)
            cv.drawText(v.toString(), 0f, y(v) + label.textSize / 3, label)
        }
        cv.drawText(
            fmt.format(Date(now - span)), left,
            height - 2f * density, label,
        )
        val end = tr("now", "maintenant")
        cv.drawText(
            end, width - label.measureText(end),
            height - 2f * density, label,
        )
        path.rewind()
        // Starting from 0 makes the first point always open a new segment.
        var prev = 0L
        for (p in pts) {
            // A gap longer than 45 s starts a new segment instead of joining across it. The 0.1 px
            // stub, drawn with round caps, keeps a lone point visible as a dot.
            if (p.t - prev > 45000L) path.moveTo(x(p.t), y(p.bpm))
                .also { path.lineTo(x(p.t) + 0.1f, y(p.bpm)) }
            else path.lineTo(x(p.t), y(p.bpm))
            prev = p.t
        }
        cv.drawPath(path, line)
    }
}
