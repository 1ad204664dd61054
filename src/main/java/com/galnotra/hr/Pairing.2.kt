/*
 * Uppercases the input, drops whitespace and dashes, then returns the eight-character code or
 * null.
 */
package com.galnotra.hr

// Accepte les codes avec ou sans tirets.
fun cleanCode(s: String): String? {
    val c = s.uppercase()
        .filter { !it.isWhitespace() && it != '-' }
    return if (c.length == 8 && c.all { it in "23456789ABCDEFGHJKMNPQRSTUVWXYZ" }) c else null
}
