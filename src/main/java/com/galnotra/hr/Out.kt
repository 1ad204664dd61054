/*
 * Takes BPM readings, drops out-of-range ones, and offers the rest to a Latest backed by a
 * single-thread executor, which runs router.deliver off the caller's thread. Router is given two
 * transports: postDirect posts straight to a saved Second Life capability URL, and postServer goes
 * through the link server. The direct flag and the address live in the "out" preferences. They are
 * pushed into Router by load() on first use and again by each setter, which is why send, routes
 * and the setters call load first. deliveredAt keeps the time of the last delivery that went
 * direct or via the worker.
 */
package com.galnotra.hr

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Only https capability URLs on port 12043, on either of two host forms and ending in a lowercase
 * UUID, are accepted. matches() needs the whole string to fit, so a trailing path or query string
 * is rejected.
 */
private val SL_ADDRESS = Regex(
    "https://(simhost-[0-9a-f]{8,32}\\.(agni|aditi)\\.secondlife\\.io" +
    "|sim[0-9]{1,6}\\.(agni|aditi)\\.lindenlab\\.com):12043/cap/" +
    "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")

/** Whether u is a Second Life region capability URL. */
fun isSlAddress(u: String) = u.matches(SL_ADDRESS)

/**
 * Gets a BPM out by whichever route works, one at a time on a single background thread.
 * Which routes are tried lives in [Router]; this object wires it to the transports and
 * the saved settings.
 */
object Out {
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("out", Context.MODE_PRIVATE)
    private val router = Router(
        now = SystemClock::elapsedRealtime,
        direct = ::postDirect,
        worker = ::postServer)
    // Each offered pair is split into bpm and its source label; the label is used only in the log
    // line.
    private val line = Latest<Pair<Int, String>>(Executors.newSingleThreadExecutor()) { (bpm, src) ->
        val how = router.deliver(bpm)
        // Remember when a BPM last got through directly or via the worker.
        if (how.startsWith("direct") || how.startsWith("worker")) deliveredAt = SystemClock.elapsedRealtime()
        Log.i("LilithHR", "BPM $bpm ($src) -> $how")
    }

    // Set by the first load().
    @Volatile private var app: Context? = null
    @Volatile var deliveredAt = 0L
        private set
    @Volatile private var loaded = false

    // Runs once per process. It sets app so postServer can reach Pairing, and keeps the saved
    // address only if it still passes isSlAddress.
    private fun load(c: Context) {
        if (loaded) return
        app = c.applicationContext
        router.set(prefs(c).getBoolean("direct", false),
            prefs(c).getString("addr", null)?.takeIf { isSlAddress(it) })
        loaded = true
    }

    /** Readings outside 0..250 are dropped. */
    fun send(c: Context, bpm: Int, label: String) {
        // 0 and 250 pass, while -1 or 251 return before load, so nothing is queued.
        if (bpm !in 0..250) return
        load(c)
        line.offer(bpm to label)
    }

    fun status(): String = router.status()

    fun routes(c: Context): List<String> { load(c); return router.routes() }

    fun directOn(c: Context) = prefs(c).getBoolean("direct", false)
    fun setDirect(c: Context, on: Boolean) {
        load(c)
        prefs(c).edit().putBoolean("direct", on).apply()
        // Keeps the router's current address and changes only the flag.
        router.set(on, router.addr)
    }

    // Reads the stored value as saved, without the isSlAddress filter that load applies.
    fun address(c: Context): String? = prefs(c).getString("addr", null)
    /** Rejects anything that is not a Second Life capability address; null clears it. */
    fun setAddress(c: Context, url: String?): Boolean {
        // The value is trimmed before the check, so a pasted URL with surrounding spaces is
        // accepted and saved trimmed. An invalid one returns false without touching prefs or the
        // router.
        val u = url?.trim()
        if (u != null && !isSlAddress(u)) return false
        load(c)
        prefs(c).edit().putString("addr", u).apply()
        router.set(router.on, u)
        return true
    }

    /** Posts the value to the link server when paired, else to the old relay. */
    private fun postServer(bpm: Int): Int {
        // Returns -1 if no load has yet set app, the same code Pairing.post uses for no reply.
        val ctx = app ?: return -1
        return when {
            Pairing.paired(ctx) -> Pairing.post(ctx, bpm)
            Pairing.old(ctx) -> Relay.post(bpm)
            else -> 403
        }
    }

    /** Straight to the URL SL handed us; the response body is read and dropped. */
    private fun postDirect(url: String, bpm: Int): Int {
        val con = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx from the region comes back as its own status code.
        con.instanceFollowRedirects = false
        con.requestMethod = "POST"
        con.connectTimeout = 4000
        con.readTimeout = 4000
        con.setRequestProperty("Content-Type", "text/plain")
        con.doOutput = true
        val body = bpm.toString().toByteArray()
        // Fixed-length mode sends a Content-Length header instead of chunking; for example, 72 bpm
        // becomes the two-byte body "72".
        con.setFixedLengthStreamingMode(body.size)
        con.outputStream.use { it.write(body) }
        val code = con.responseCode
        // From 400 up, inputStream would throw, so the error stream is drained instead. It may be
        // null, hence the safe call.
        val stream = if (code >= 400) con.errorStream else con.inputStream
        stream?.use { it.readBytes() }
        return code
    }
}
