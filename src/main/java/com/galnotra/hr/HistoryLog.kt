/*
 * Keeps timestamped BPM points in an in-memory deque, mirrored by an append-only CSV file that is
 * read once on the first call. The whole file is rewritten from the deque when loading drops
 * lines, when the clock goes backwards, or when many points have been pruned.
 */
package com.galnotra.hr

import java.io.File

/**
 * A rolling 1-hour heart-rate history, persisted in a small CSV file ("t,bpm" per line).
 * At most one point per interval. Kept to the last hour.
 */
class HistoryLog(private val file: File) {
    class Point(val t: Long, val bpm: Int)

    companion object {
        const val KEEP_MS = 60L * 60 * 1000
        const val STEP_MS = 10L * 1000
    }

    private val pts = ArrayDeque<Point>()
    private var loaded = false
    /**
     * Counts points pruned since the last rewrite. The file keeps those stale lines until this
     * count passes 400.
     */
    private var dropped = 0

    @Synchronized
    fun add(now: Long, bpm: Int) {
        if (bpm !in 30..250) return
        load(now)
        val last = pts.lastOrNull()
        // With a 10 s step, a point at 1000 followed by one at 9000 is skipped, but one at 11000
        // is kept.
        if (last != null && now >= last.t && now - last.t < STEP_MS) return // one sample per interval
        // The clock went backwards: the stored series no longer lines up, start over.
        if (last != null && now < last.t) {
            pts.clear()
            rewrite()
        }
        pts.addLast(Point(now, bpm))
        try { file.appendText("$now,$bpm\n") } catch (_: Exception) {}
        prune(now)
    }

    /** Points within the last hour, oldest first. */
    @Synchronized
    fun points(now: Long): List<Point> {
        load(now)
        prune(now)
        // Prune only removes points older than an hour, so this filter also hides any point
        // stamped after now.
        return pts.filter { it.t <= now }
    }

    /** Load the file once lazily. */
    private fun load(now: Long) {
        if (loaded) return
        loaded = true
        try {
            if (!file.exists()) return
            val lines = file.readLines()
            for (line in lines) {
                val c1 = line.indexOf(',')
                if (c1 < 0) continue
                val t = line.substring(0, c1).toLongOrNull() ?: continue
                val bpm = line.substring(c1 + 1).toIntOrNull() ?: continue
                // Only lines from the last hour up to now survive, so future timestamps are
                // discarded as well.
                if (t < now - KEEP_MS || t > now) continue
                if (bpm !in 30..250) continue
                pts.addLast(Point(t, bpm))
            }
            if (pts.size != lines.size) rewrite() // some lines were dropped: normalize
        } catch (_: Exception) {}
    }

    private fun prune(now: Long) {
        while (pts.isNotEmpty() && now - pts.first().t > KEEP_MS) {
            pts.removeFirst()
            dropped++
        }
        if (dropped > 400) rewrite()
    }

    private fun rewrite() {
        dropped = 0
        try { file.writeText(pts.joinToString("") { "${it.t},${it.bpm}\n" }) } catch (_: Exception) {}
    }
}
