/*
 * Holds the UI language flag, saved in the "ui" preferences as "en" or "fr"; tr answers in French
 * once load or set turns it on.
 */
package com.galnotra.hr

import android.content.Context

// english by default.
object Lang {
    @Volatile var fr = false

    private fun prefs(c: Context) = c.getSharedPreferences("ui", Context.MODE_PRIVATE)

    /**
     * any stored value other than "fr" gives English.
     */
    fun load(c: Context) { fr = prefs(c).getString("lang", "en") == "fr" }

    fun set(c: Context, french: Boolean) {
        fr = french
        prefs(c).edit().putString("lang", if (french) "fr" else "en").apply()
    }
}

/** Picks the English or French text. */
fun tr(en: String, french: String): String = if (Lang.fr) french else en
