/*
 * Checks the app's Bluetooth rules as plain functions, with no Android device involved. It covers
 * heart-rate and battery parsing, the reconnect delays, when DaFit asks for a reading, and how
 * found devices are named, hinted and sorted. Every expected value is written out, so each assert
 * doubles as a worked example of its rule.
 */
package com.galnotra.hr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Bluetooth jobs rest on. */
class BleRulesTest {
    @Test fun parseMeasureReadsBothWidthsAndDropsNoContactAndParseBatteryDropsMangledReads() {
        // Follows the standard Heart Rate Measurement layout, where flag bit 0 selects a 16-bit
        // value. A one-byte 72 with contact comes back whole, and the flag without contact gives
        // no pulse. A 16-bit 200 is kept while 300 is dropped, and a value cut short gives null.
        assertEquals(HrMeasure(72, true), parseMeasure(byteArrayOf(0x06, 0x48)))
        assertEquals(HrMeasure(null, false), parseMeasure(byteArrayOf(0x04, 0x48)))
        assertEquals(HrMeasure(200, null), parseMeasure(byteArrayOf(0x01, 0xC8.toByte(), 0x00)))
        assertEquals(HrMeasure(null, null), parseMeasure(byteArrayOf(0x01, 0x2C, 0x01)))
        assertNull(parseMeasure(byteArrayOf(0x01, 0x48)))
        assertNull(parseMeasure(byteArrayOf(0x06)))
        // A battery level above 100, or an empty read, gives null.
        assertEquals(100, parseBattery(byteArrayOf(100)))
        assertNull(parseBattery(byteArrayOf(0xC8.toByte())))
        assertNull(parseBattery(byteArrayOf()))
    }

    @Test fun reconnectDelaysClimbAndStopAtTheLastStep() {
        // Attempts 0 and 1 both wait 1 000 ms, and attempt 2 waits 2 000 ms. From attempt 6 onward
        // every wait is 60 000 ms.
        assertEquals(listOf(1_000L, 1_000L, 2_000L, 60_000L, 60_000L), listOf(0, 1, 2, 6, 40).map { BlePolicy.delay(it) })
    }

    @Test fun daFitAsksOnlyWhenQuietAndNotAskedLately() {
        // With now at 100 000, a second argument 5 000 ms back blocks asking while 8 000 ms back
        // does not. A third argument 20 000 ms back blocks while 25 000 ms back does not.
        assertTrue(DaFit.due(100_000, 0, 0))
        assertFalse(DaFit.due(100_000, 95_000, 0))
        assertFalse(DaFit.due(100_000, 0, 80_000))
        assertTrue(DaFit.due(100_000, 92_000, 75_000))
    }

    @Test fun familiesAndHintsPutWatchesBeforeThePulseAndStrapsBeforeTheRest() {
        assertEquals(Family.POLAR_STRAP, familyOf("  Polar H10 "))
        assertEquals(Family.POLAR, familyOf("Polar Vantage"))
        assertEquals(Family.OTHER, familyOf(null))
        assertEquals(Family.TICWATCH.how, "")
        assertTrue(hintFor(Family.TICWATCH, true, true).startsWith("Works through the Heartbeat app"))
        assertTrue(hintFor(Family.OTHER, true, true).startsWith("Wear OS watch"))
        assertEquals("Already sharing its pulse: ready.", hintFor(Family.POLAR_STRAP, true, false))
        assertEquals(Family.POLAR_STRAP.how, hintFor(Family.POLAR_STRAP, null, false))
        assertEquals("Turn on pulse sharing on this device if it offers it.", hintFor(Family.OTHER, null, false))
        val rows = listOf(Found("1", "watch", true, true, true, ""), Found("2", "zed", true, null, false, ""),
            Found("3", "Polar H10", false, null, false, ""), Found("4", "abc", false, true, false, ""))
        // For these four rows, sortFound gives exactly the reverse of the input order.
        assertEquals(listOf("4", "3", "2", "1"), sortFound(rows).map { it.addr })
    }
}
