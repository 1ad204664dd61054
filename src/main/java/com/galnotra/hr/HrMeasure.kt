package com.galnotra.hr

/**
 * One reading decoded from a Heart Rate Measurement (0x2A37), BPM and skin contact together.
 *
 * [bpm] is null when the value is out of range or the strap reports no skin contact.
 * [contact] is null when the strap does not report it at all.
 */
data class HrMeasure(val bpm: Int?, val contact: Boolean?)
