/*
 * Turns raw bpm readings into at most one rounded value per second. Readings above FLOOR collect
 * in group, and once PERIOD_MS has passed since the last publish their average is blended into x
 * by a low-pass step and sent. A main-thread watchdog, started by the first offer, calls
 * checkTimeout with the latest callback; that sends 0 once and resets the filter when no valid
 * reading has arrived for TIMEOUT_MS. Both entry points are synchronized on the object, so the
 * handler tick and other callers share one consistent state.
 */
package com.galnotra.hr

import android.os.Handler
import android.os.Looper

/**
 * Smoothing: readings are averaged per second and passed through a one-pole
 * low-pass filter; after 45 s without a valid reading, 0 is sent.
 */
object Smooth {
    private const val FLOOR = 50.0f
    private const val PERIOD_MS = 1000L // publish at most once a second
    private const val TIMEOUT_MS = 45_000L
    private val RC = 0.7957747154594768 // 1 / (2π · 0.2 Hz): cutoff 0.2 Hz

    // One-pole low-pass state.
    private val group = mutableListOf<Float>()
    private var lastPub = 0L
    private var x = 0.0f
    private var lastValid = 0L
    private var failed = true

    /**
     * One bpm in, nothing or one smoothed number out. [src] is passed along
     * with the value.
     */
    @Synchronized
    fun offer(v: Float, src: String, send: (String, String) -> Unit) {
        lastSend = send
        startWatchdog()
        // Readings at or below 50 are dropped without refreshing lastValid, so a stream of them
        // still ends in the timeout.
        if (v <= FLOOR) return
        val now = System.currentTimeMillis()
        lastValid = now
        group.add(v)
        // lastPub == 0, on the first reading or after a timeout, publishes at once with no
        // blending.
        if (lastPub != 0L && now - lastPub < PERIOD_MS) return

        var avg = group.average().toFloat()
        group.clear()
        if (x > 0.0f && lastPub != 0L) {
            val dt = (now - lastPub) / 1000.0
            // With dt = 1 s, a ≈ 0.557: x = 60 and avg = 80 give about 71.1, sent as "71".
            val a = dt / (RC + dt)
            avg = ((1 - a) * x + a * avg).toFloat()
        }
        x = avg
        lastPub = now
        failed = false
        send(Math.round(x).toString(), src)
    }

    /**
     * Sends 0 once, after 45 s without a valid reading, and resets the
     * filter. Also run on a clock by the watchdog.
     */
    @Synchronized
    fun checkTimeout(now: Long, send: (String, String) -> Unit) {
        lastSend = send
        // failed stops repeated zeros, and lastValid != 0 stops a zero before any valid reading.
        if (!failed && lastValid != 0L && now - lastValid >= TIMEOUT_MS) {
            failed = true
            x = 0.0f
            lastPub = 0L
            group.clear()
            send("0", "timeout")
        }
    }

    private var watchdogRunning = false
    private val handler = Handler(Looper.getMainLooper())

    /** The last callback given, used by the watchdog. */
    internal var lastSend: ((String, String) -> Unit)? = null

    private const val WATCHDOG_MS = 5_000L

    /** Started by the first offer; checks the timeout every 5 seconds. */
    private fun startWatchdog() {
        if (watchdogRunning) return
        watchdogRunning = true
        val tick = object : Runnable {
            override fun run() {
                lastSend?.let { checkTimeout(System.currentTimeMillis(), it) }
                handler.postDelayed(this, WATCHDOG_MS)
            }
        }
        handler.postDelayed(tick, WATCHDOG_MS)
    }
}
