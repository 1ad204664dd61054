/*
 * Wraps one lazily created HistoryLog over history.csv in the no-backup files directory, and
 * stamps every add and query with wall-clock milliseconds.
 */
package com.galnotra.hr

import android.content.Context
import android.os.SystemClock
import java.io.File

/**
 * The rolling 1-hour heart-rate history. Safe to call from any thread.
 */
object History {
    @Volatile private var log: HistoryLog? = null

    /**
     * This is double-checked locking: the volatile read skips the lock once the log is set, and
     * the inner check stops two threads building two logs over one file.
     */
    private fun log(c: Context): HistoryLog =
        log ?: synchronized(this) {
            log ?: HistoryLog(File(c.applicationContext.noBackupFilesDir, "history.csv")).also { log = it }
        }

    /** Record one measurement. [HistoryLog.add] throttles to one per interval. */
    fun add(c: Context, bpm: Int) {
        log(c).add(System.currentTimeMillis(), bpm)
    }

    /** The last hour, oldest first. */
    fun lastHour(c: Context): List<HistoryLog.Point> =
        log(c).points(System.currentTimeMillis())

    /** How long ago a value arrived, in the app's language: "just now", "12 s ago", "3 min ago". */
    fun ageText(atMs: Long): String {
        if (atMs <= 0) return tr("no value received", "aucune valeur re\u00e7ue")
        // atMs must come from elapsedRealtime, and a future value is clamped to 0. For example,
        // 125000 ms ago gives s = 125, which reads "2 min ago".
        val s = ((SystemClock.elapsedRealtime() - atMs).coerceAtLeast(0L)) / 1000
        return when {
            s < 3 -> tr("just now", "\u00e0 l'instant")
            s < 60 -> tr("$s s ago", "il y a $s s")
            s < 3600 -> tr("${s / 60} min ago", "il y a ${s / 60} min")
            else -> tr("over an hour ago", "il y a plus d'une heure")
        }
    }
}
