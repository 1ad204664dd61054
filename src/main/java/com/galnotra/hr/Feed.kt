/*
 * Keeps the time of the last reading and the start of the current unbroken run of readings: a
 * reading counts as fresh for 15 s and as held for 45 s.
 */
package com.galnotra.hr

// Une mesure fraîche, une mesure cachée pour un instant, sinon rien.
data class Feed(val at: Long = 0, val since: Long = 0) {
    fun hit(now: Long) =
        Feed(now,
            if (at != 0L && now - at < Rules.SILENT_MS) since else now)

    fun fresh(now: Long) = at != 0L && now - at < Rules.SILENT_MS

    fun held(now: Long) = at != 0L && now - at < Rules.HOLD_MS
}
