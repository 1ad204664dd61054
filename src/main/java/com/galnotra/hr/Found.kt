/*
 * A plain record of one device entry: its address, name, flags and hint text.
 */
package com.galnotra.hr

data class Found(
    val addr: String,
    val name: String,
    val near: Boolean,
    val hr: Boolean?,
    val wearOs: Boolean,
    val hint: String,
)
