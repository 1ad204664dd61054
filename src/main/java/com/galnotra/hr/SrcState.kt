package com.galnotra.hr

/** Ce que chaque source sait de sa montre, pour l'écran de choix. */
data class SrcState(
    val name: String,
    val present: Boolean = false,
    val measuring: Boolean = false,
    val bpm: Int = 0,
    val atMs: Long = 0,
    val battery: Int? = null,
    val note: String = "",
)
