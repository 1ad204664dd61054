/*
 * Sends a bpm value to a fixed server: post makes a blocking POST and returns the HTTP status,
 * while send parses the text and runs post on a new thread, logging the outcome.
 */
package com.galnotra.hr

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

object Relay {
    private const val SERVER = "https://heart-relay.example"

    // Retourne le code HTTP renvoyé par le serveur Heartbeat.
    fun post(bpm: Int): Int {
        // The value goes in both the query string and the body.
        val u = URL("$SERVER/hr?t=&bpm=$bpm")
        return with(u.openConnection() as HttpURLConnection) {
            try {
                requestMethod = "POST"; connectTimeout = 4000; readTimeout = 4000
                doOutput = true; outputStream.use { it.write(bpm.toString().toByteArray()) }
                val c = responseCode
                (if (c < 400) inputStream else errorStream)?.close()
                c
            } finally {
                disconnect()
            }
        }
    }

    fun send(bpm: String, src: String) {
        // Non-numeric input is dropped without logging.
        val n = bpm.toIntOrNull() ?: return
        Thread {
            try {
                val c = post(n)
                Log.i("LilithHR", "BPM $n ($src) -> worker ($c)")
            } catch (e: Exception) {
                Log.w("LilithHR", "relay échec: ${e.message}")
            }
        }.start()
    }
}
