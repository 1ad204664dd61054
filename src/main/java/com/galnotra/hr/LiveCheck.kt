/*
 * Runs a repeating one-minute alarm whose broadcast lands in onReceive. onReceive rearms the next
 * alarm first, then does the check on a new thread while goAsync keeps the broadcast open. The
 * answer comes from Pairing when a token is saved, from fetchLive on the old setup, and is false
 * otherwise. A known answer goes to Hub and to the watch's data layer, while a null answer is
 * reported to Hub as a network failure. Hub.onMinute runs after every check either way.
 */
package com.galnotra.hr

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks once a minute whether the avatar is live in-world and passes the answer on to the
 * Hub and the watch.
 *
 * An alarm rather than a timer thread, so the check keeps running while the phone dozes.
 * A paired phone asks the link server; an unpaired one on the old setup asks its /live.
 */
class LiveCheck : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        schedule(ctx)         // the next minute, whatever happens now
        val app = ctx.applicationContext
        // goAsync lets the receiver return at once while the thread works, and finish() sits in
        // the finally block so the broadcast is released even when the check throws.
        val pending = goAsync()
        Thread {
            try {
                // Both Pairing.live and fetchLive can return null, so either route can end in the
                // network-failure branch below.
                val live = when {
                    Pairing.paired(app) -> Pairing.live(app, Hub.visible)
                    Pairing.old(app) -> fetchLive()
                    else -> false
                }
                // No answer means "we do not know", not "we are not live": it is reported
                // as a network failure instead of as a value.
                if (live != null) {
                    Hub.setLive(app, live)
                    publish(app, live)
                } else Hub.netFailed(app)
                // Runs after the live value or the failure has been reported, once per alarm.
                Hub.onMinute(app)
            } finally { pending.finish() }
        }.start()
    }

    companion object {
        private const val PERIOD = 60_000L

        // The value last sent to the watch, so only changes are logged.
        @Volatile private var last: Boolean? = null

        /**
         * An elapsed-realtime wakeup with setAndAllowWhileIdle fires during doze and ignores
         * wall-clock changes. The same request code and intent mean each call replaces the pending
         * alarm rather than adding a second one.
         */
        fun schedule(ctx: Context) {
            val am = ctx.getSystemService(AlarmManager::class.java)
            val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, LiveCheck::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            am.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + PERIOD, pi)
        }

        /** An immediate first check, without waiting a minute for the first answer. */
        fun start(ctx: Context) {
            schedule(ctx)
            // The broadcast runs onReceive now, which calls schedule again, so the pending alarm
            // moves to a minute after this first check.
            ctx.sendBroadcast(Intent(ctx, LiveCheck::class.java))
        }

        /** The server's view, or null if we could not ask. */
        private fun fetchLive(): Boolean? {
            return try {
                // Both timeouts are 8 s, so a stalled request ends well inside the one-minute
                // period.
                val con = URL("https://hr-link.example/live?t=").openConnection() as HttpURLConnection
                con.connectTimeout = 8000; con.readTimeout = 8000
                val body = con.inputStream.bufferedReader().use { it.readText() }
                con.disconnect()
                // This is a plain substring test, not JSON parsing, so a body containing "live":
                // true with a space counts as not live.
                body.contains("\"live\":true")
            } catch (e: Exception) {
                // Any failure ends here as null, including a status of 400 or more, which makes
                // inputStream throw.
                Log.w("LilithHR", "live check failed: ${e.message}")
                null
            }
        }

        private fun publish(ctx: Context, live: Boolean) {
            // setUrgent asks the data layer to deliver the item at once instead of batching it.
            val req = PutDataMapRequest.create("/hr/live").apply {
                dataMap.putBoolean("live", live)
            }.asPutDataRequest().setUrgent()
            Wearable.getDataClient(ctx).putDataItem(req)
            // The item is sent on every check, but this line logs only when the value differs from
            // the last one sent. On the first publish last is null, so it always logs.
            if (live != last) Log.i("LilithHR", "SL live = $live -> watch")
            last = live
        }
    }
}
