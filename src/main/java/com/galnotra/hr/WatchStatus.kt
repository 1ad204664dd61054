/*
 * Holds one watch state snapshot; worn and battery may be null.
 */
package com.galnotra.hr

data class WatchStatus(val auto: Boolean, val measuring: Boolean, val worn: Boolean?, val permission: Boolean, val battery: Int?, val ver: String, val bpm: Int)
