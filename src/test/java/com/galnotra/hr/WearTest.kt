package com.galnotra.hr

import com.google.android.gms.wearable.MessageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.sin

/** The watch's messages, handed to the real service as Play services would. Kotlin objects live
 *  on within a test class, so each job has its own. */
private fun send(path: String, data: ByteArray) = Robolectric.setupService(HrWearListenerService::class.java)
    .onMessageReceived(object : MessageEvent {
        override fun getRequestId() = 1
        override fun getPath() = path
        override fun getSourceNodeId() = "watch"
        override fun getData() = data
    })

/** Waits for Pulse's worker thread while the main looper runs. */
private fun until(ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!ok() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
}

@RunWith(RobolectricTestRunner::class)
class WatchBpmTest {
    @Test fun bpmTextReachesHubAndHistory() {
        send("/hr/bpm", "abc".toByteArray())
        send("/hr/bpm", " 72 ".toByteArray())
        until { Hub.bpm() > 0 }
        assertEquals(72, Hub.bpm())
        assertEquals(72, Hub.state(Src.TICWATCH).bpm)
        assertEquals(listOf(72), History.lastHour(RuntimeEnvironment.getApplication()).map { it.bpm })
    }
}

@RunWith(RobolectricTestRunner::class)
class WatchRawTest {
    @Test fun rawSamplesOfA72BpmPulseComeOutNear72() {
        val n = 64 * 21
        val b = ByteBuffer.allocate(1 + 8 + 2 + 8 * n + 6 * (n / 2))
        b.put(0).putLong(1_000_000_000L).putShort(n.toShort())
        for (i in 0 until n) repeat(2) { b.putFloat(1000f + 100f * sin(2 * PI * 1.2 * i / 64).toFloat()) }
        repeat(n / 2) { b.putShort(0).putShort(0).putShort(981) }
        send("/hr/raw", b.array())
        until { Hub.bpm() > 0 }
        assertTrue("got ${Hub.bpm()}", Hub.bpm() in 69..75)
    }
}

@RunWith(RobolectricTestRunner::class)
class WatchStatusTest {
    @Test fun notWornGivesItsNoteAndBadJsonIsDropped() {
        send("/hr/status", """{"auto":true,"worn":false,"battery":80}""".toByteArray())
        send("/hr/status", "{worn".toByteArray())
        assertEquals(false, Hub.watchStatus()!!.worn)
        assertEquals("not worn", Hub.state(Src.TICWATCH).note)
        assertEquals(80, Hub.state(Src.TICWATCH).battery)
    }
}
