/*
 * Checks the phone's pure rules for the watch's data: smoothing and its timeout, source choice in
 * AUTO and fixed modes, the jump gate in Belief, and the on-disk history log. The timings are
 * sleeps and explicit clock values, with each expected number written out.
 */
package com.galnotra.hr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/** The rules the watch's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class WatchRulesTest {
    @Test fun smoothBlendsThenSendsASingleZeroAfterTheTimeout() {
        val out = mutableListOf<String>()
        val send: (String, String) -> Unit = { v, _ -> out.add(v) }
        // The first value, 60, is sent unchanged. The 40 arriving at once produces no send, as
        // out[1] below is already the blend that follows the 80.
        Smooth.offer(60f, "t", send)
        Smooth.offer(40f, "t", send)
        Thread.sleep(1000)
        Smooth.offer(80f, "t", send)
        assertEquals("60", out[0])
        // A second later, 80 comes out between 69 and 72, a blend with what came before.
        assertTrue(out[1], out[1].toInt() in 69..72)
        val later = System.currentTimeMillis() + 45_000
        // Forty-five seconds of silence sends one "0", and a further check a second later sends
        // nothing more.
        Smooth.checkTimeout(later, send)
        Smooth.checkTimeout(later + 1000, send)
        assertEquals(listOf("0"), out.drop(2))
    }

    @Test fun chooseSwitchesToBleOnlyAfterSettleAndHoldsTheCurrentSource() {
        val tic = Feed().hit(100_000)
        val ble = Feed().hit(90_000).hit(100_000)
        // At 100 000 the TicWatch stays current. By 110 000 the BLE feed has settled, and AUTO
        // switches to it.
        assertEquals(Src.TICWATCH, Rules.choose(Mode.AUTO, 100_000, Src.TICWATCH, tic, ble))
        assertEquals(Src.BLE, Rules.choose(Mode.AUTO, 110_000, Src.TICWATCH, tic.hit(110_000), ble.hit(110_000)))
        // With no current source, AUTO takes BLE straight away.
        assertEquals(Src.BLE, Rules.choose(Mode.AUTO, 100_000, null, tic, ble))
        // Both silent but held: the current one stays; in a fixed mode only that source counts.
        assertEquals(Src.TICWATCH, Rules.choose(Mode.AUTO, 130_000, Src.TICWATCH, tic, ble))
        assertNull(Rules.choose(Mode.TICWATCH, 146_000, null, tic, ble))
    }

    @Test fun gateTakesAJumpOnlyAtItsTenthTry() {
        // The first value offered with 9.0 is refused, while 70 and then 80 offered with 1.0 are
        // taken. A jump to 120 is refused nine times in a row and taken on the tenth try.
        val g = Belief.Gate()
        assertFalse(g.offer(70.0, 9.0, 1.0))
        assertTrue(g.offer(70.0, 1.0, 1.0))
        assertTrue(g.offer(80.0, 1.0, 1.0))
        assertEquals(9, (1..9).count { !g.offer(120.0, 1.0, 1.0) })
        assertTrue(g.offer(120.0, 1.0, 1.0))
    }

    @Test fun historyKeepsOnePointPerStepRestartsWhenTheClockGoesBackAndReloads() {
        val f = File(Files.createTempDirectory("h").toFile(), "history.csv")
        val h = HistoryLog(f)
        // Of the four points, 71 and 20 are not kept, so only 70 and 72 remain, and a new log
        // reading the same file agrees.
        h.add(1_000_000, 70); h.add(1_009_000, 71); h.add(1_011_000, 72); h.add(1_021_000, 20)
        assertEquals(listOf(70, 72), h.points(1_030_000).map { it.bpm })
        assertEquals(listOf(70, 72), HistoryLog(f).points(1_030_000).map { it.bpm })
        // A point earlier than the last restarts the log, so after reloading only 60 remains.
        h.add(500_000, 60)
        assertEquals(listOf(60), HistoryLog(f).points(600_000).map { it.bpm })
        // Once the newest point is more than KEEP_MS old, nothing is returned.
        assertEquals(emptyList<Int>(), HistoryLog(f).points(500_000 + HistoryLog.KEEP_MS + 1).map { it.bpm })
    }
}
