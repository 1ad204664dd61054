/*
 * Pulse source kinds; label shows TicWatch as is, otherwise translated text.
 */
package com.galnotra.hr

/** Where the pulse comes from. */
enum class Src {
    TICWATCH,
    BLE,
    ;

    val label: String get() = if (this == TICWATCH) "TicWatch" else tr("Bluetooth sensor", "capteur Bluetooth")
}
