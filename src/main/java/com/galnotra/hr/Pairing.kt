/*
 * Talks to the link server by JSON POSTs through call(), which turns every reply into a status and
 * a JSON object, with status 0 meaning no reply. A successful pair saves the returned token in the
 * "pairing" preferences, hands the reply's capability URL to Out and turns the direct route on;
 * forget undoes all three. live and post both refresh Out's saved address from any valid url in a
 * 200 reply. WherePoll decides whether live actually calls the server or returns its worn value.
 * Being paired means only that a token is saved.
 */
package com.galnotra.hr

import android.content.Context
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The phone's side of the link server: pairing, the in-world check and BPM posts.
 */
object Pairing {
    private const val TAG = "LilithHR"
    private const val API = "https://cardio-link.example/v1/phone/"
    private val poll = WherePoll()

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("pairing", Context.MODE_PRIVATE)
    private fun token(c: Context) = prefs(c).getString("token", null)

    fun paired(c: Context) = token(c) != null

    /** Always false: the old relay address is empty. */
    fun old(c: Context) = !paired(c) && "".isNotEmpty()

    /** Outcome of [pair]. */
    enum class Result { OK, BAD_CODE, SLOW_DOWN, NO_NETWORK }

    fun pair(c: Context, code: String): Result {
        // No token is sent yet; the code alone identifies the pairing.
        val (status, body) = call("pair", JSONObject().put("code", code))
        return when (status) {
            200 -> {
                prefs(c).edit().putString("token", body.getString("token")).apply()
                // address returns null when url is missing or not a capability, and
                // setAddress(null) clears the saved address, so a reply without a usable url
                // leaves Out with none.
                Out.setAddress(c, address(body))
                Out.setDirect(c, true)
                poll.reset()
                Result.OK
            }
            404, 400 -> Result.BAD_CODE
            429 -> Result.SLOW_DOWN
            else -> Result.NO_NETWORK
        }
    }

    /** Whether the avatar is in-world, per the link server; null when the server gave no
     *  usable answer, so the caller keeps whatever it had. */
    fun live(c: Context, visible: Boolean): Boolean? {
        val now = SystemClock.elapsedRealtime()
        // When the poll says no call is due, its worn value is returned as is. The due check is
        // given the time, whether the Hub is visible and Out's last delivery time.
        if (!poll.due(now, visible, Out.deliveredAt)) return poll.worn
        // With no token, the elvis returns false from live before any request is made.
        val (status, body) = call("where", JSONObject().put("token", token(c) ?: return false))
        // The server no longer knows this phone: drop the link.
        if (status == 403) {
            Log.w(TAG, "the item no longer knows this phone")
            // forget also clears Out's address and turns direct off, so later postServer calls
            // find paired() false.
            forget(c); return false
        }
        // Any other status, including 0 for no reply, gives null, so LiveCheck reports a network
        // failure rather than not live.
        if (status != 200) return null
        val addr = address(body)
        if (addr != null) Out.setAddress(c, addr)
        // A 200 with no valid url counts as not in-world and is recorded as such.
        poll.answer(now, addr != null)
        return addr != null
    }

    /** @return the server's HTTP status, 404 when the BPM was not delivered, 403 when not
     *  paired, or -1 when there was no reply */
    fun post(c: Context, bpm: Int): Int {
        val (status, body) = call("hr", JSONObject()
            .put("token", token(c) ?: return 403).put("bpm", bpm))
        when {
            status == 200 -> {
                // Only a 200 may replace the saved address.
                val addr = address(body)
                if (addr != null) Out.setAddress(c, addr)
                // optBoolean gives false when delivered is absent, so a 200 without that field
                // returns 404 and also resets the poll.
                if (body.optBoolean("delivered")) return 200
                poll.reset()
                return 404
            }
            // call reports no reply as 0, which is mapped to -1 here.
            status == 0 -> return -1
            else -> return status
        }
    }

    /** Best-effort: the link is forgotten here whether or not the server answers. */
    fun unpair(c: Context) {
        // The server's reply is ignored; forget runs regardless.
        token(c)?.let { call("unpair", JSONObject().put("token", it)) }
        forget(c)
    }

    private fun forget(c: Context) {
        // Clears the token and turns the direct route off.
        prefs(c).edit().clear().apply()
        Out.setDirect(c, false)
        Out.setAddress(c, null)
        poll.reset()
    }

    /** The reply's `url`, if it is an SL capability address. */
    private fun address(r: JSONObject): String? {
        // isNull is true for a missing key as well as for JSON null, so both give null.
        if (r.isNull("url")) return null
        val u = r.optString("url")
        return if (isSlAddress(u)) u else null
    }

    /** Status 0 means no reply. */
    private fun call(op: String, send: JSONObject): Pair<Int, JSONObject> = try {
        val con = URL(API + op).openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.connectTimeout = 6000
        con.readTimeout = 12000
        con.doOutput = true
        con.setRequestProperty("Content-Type", "application/json")
        con.outputStream.use { it.write(send.toString().toByteArray(Charsets.UTF_8)) }
        val code = con.responseCode
        // Below 400 the body comes from inputStream, otherwise from errorStream. errorStream may
        // be null, which gives an empty string.
        val text = (if (code < 400) con.inputStream else con.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        // Only text starting with { is parsed, so an HTML error page becomes an empty object. A
        // malformed body starting with { throws into the catch, so its status is lost and 0 is
        // returned.
        code to if (text.startsWith("{")) JSONObject(text) else JSONObject()
    } catch (e: Exception) {
        // Timeouts, connection failures and parse errors all end here as status 0 with an empty
        // object.
        Log.w(TAG, "link server: ${e.message}"); 0 to JSONObject()
    }
}

/*
 * Uppercases the input, drops whitespace and dashes, then returns the eight-character code or
 * null.
 */
// Accepte les codes avec ou sans tirets.
fun cleanCode(s: String): String? {
    val c = s.uppercase()
        .filter { !it.isWhitespace() && it != '-' }
    return if (c.length == 8 && c.all { it in "23456789ABCDEFGHJKMNPQRSTUVWXYZ" }) c else null
}
