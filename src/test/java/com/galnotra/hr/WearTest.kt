/*
 * Feeds watch messages through the real HrWearListenerService and checks where their values end
 * up: Hub, History and the reply sent back to the watch. ShadowWearable records every sendMessage
 * in place of Play services. until() polls for up to 20 seconds while running the main looper,
 * because raw packets are worked on a background thread. raw() builds a packet that holds a
 * synthetic 72 bpm pulse.
 */
package com.galnotra.hr

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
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
    // Returns after 20 seconds even if ok never holds, leaving the assert that follows to fail.
    while (!ok() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
}

/** What the service sends back to the watch; Play services' own client needs the phone's app. */
@Implements(Wearable::class)
class ShadowWearable {
    companion object {
        /**
         * Collects "node path text" for each message sent back. It is guarded by its own lock,
         * because the service may send from another thread.
         */
        val shown = mutableListOf<String>()
        @JvmStatic @Implementation fun getMessageClient(c: Context): MessageClient =
            object : MessageClient(c, GoogleApi.Settings.DEFAULT_SETTINGS) {
                override fun sendMessage(node: String, path: String, data: ByteArray?): Task<Int> {
                    synchronized(shown) { shown += "$node $path ${String(data!!)}" }
                    return Tasks.forResult(1)
                }
                // These members are never expected to run in these tests, and any call throws
                // NotImplementedError.
                override fun sendRequest(node: String, path: String, data: ByteArray?): Task<ByteArray> = TODO()
                override fun addListener(l: MessageClient.OnMessageReceivedListener): Task<Void> = TODO()
                override fun addListener(l: MessageClient.OnMessageReceivedListener, u: Uri, f: Int): Task<Void> = TODO()
                override fun removeListener(l: MessageClient.OnMessageReceivedListener): Task<Boolean> = TODO()
                override fun addRpcService(r: MessageClient.RpcService, p: String): Task<Void> = TODO()
                override fun addRpcService(r: MessageClient.RpcService, p: String, h: String): Task<Void> = TODO()
                override fun removeRpcService(r: MessageClient.RpcService): Task<Boolean> = TODO()
            }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWearable::class], instrumentedPackages = ["com.google.android.gms.wearable.Wearable"])
class WatchBpmTest {
    @Test fun bpmTextReachesHubAndHistoryAndTheWatchGetsTheValueShown() {
        val app = RuntimeEnvironment.getApplication()
        // The unreadable "abc" is dropped, and " 72 " is read as 72 despite its spaces.
        send("/hr/bpm", "abc".toByteArray())
        send("/hr/bpm", " 72 ".toByteArray())
        until { History.lastHour(app).isNotEmpty() }
        assertEquals(72, Hub.bpm())
        assertEquals(72, Hub.state(Src.TICWATCH).bpm)
        assertEquals(listOf(72), History.lastHour(app).map { it.bpm })
        // A second later, 90 is blended with 72 and the watch shows what the phone shows.
        Thread.sleep(1100)
        send("/hr/bpm", "90".toByteArray())
        // Two replies means both the 72 and the blended value have been shown on the watch.
        until { synchronized(ShadowWearable.shown) { ShadowWearable.shown.size } == 2 }
        assertTrue("got ${Hub.bpm()}", Hub.bpm() in 80..85)
        assertEquals(listOf("watch /hr/show 72", "watch /hr/show ${Hub.bpm()}"), ShadowWearable.shown)
    }
}

/** A packet of n samples of a 72 bpm pulse, laid out as the watch sends it. */
private fun raw(n: Int): ByteArray {
    // Layout: one byte 0, a long, a short count n, n pairs of floats, then n / 2 groups of three
    // shorts. The integer division makes an odd n round the last group count down.
    val b = ByteBuffer.allocate(1 + 8 + 2 + 8 * n + 6 * (n / 2))
    b.put(0).putLong(1_000_000_000L).putShort(n.toShort())
    // Both channels carry the same sine at 1.2 cycles per 64 samples. At 64 samples a second, that
    // is 72 per minute.
    for (i in 0 until n) repeat(2) { b.putFloat(1000f + 100f * sin(2 * PI * 1.2 * i / 64).toFloat()) }
    repeat(n / 2) { b.putShort(0).putShort(0).putShort(981) }
    return b.array()
}

@RunWith(RobolectricTestRunner::class)
class WatchRawTest {
    @Test fun rawSamplesOfA72BpmPulseComeOutNear72() {
        // Sends 64 × 21 = 1 344 samples, enough for Hub to report a pulse near 72.
        send("/hr/raw", raw(64 * 21))
        until { Hub.bpm() > 0 }
        assertTrue("got ${Hub.bpm()}", Hub.bpm() in 69..75)
    }
}

@RunWith(RobolectricTestRunner::class)
class WatchOddRawTest {
    @Test fun aPacketWithAnOddSampleCountIsReadToItsEnd() {
        // One extra sample leaves an odd count, and the packet must still be read to the end with
        // one INFO log.
        send("/hr/raw", raw(64 * 21 + 1))
        val done = { ShadowLog.getLogsForTag("LilithHR").filter { it.msg.startsWith("raw packet") } }
        until { done().isNotEmpty() }
        assertEquals(Log.INFO, done().single().type)
        assertTrue("got ${Hub.bpm()}", Hub.bpm() in 69..75)
    }
}

@RunWith(RobolectricTestRunner::class)
class WatchStatusTest {
    @Test fun notWornGivesItsNoteAndBadJsonIsDropped() {
        send("/hr/status", """{"auto":true,"worn":false,"battery":80}""".toByteArray())
        // The malformed second message is dropped, so the first status (not worn, battery 80)
        // still stands.
        send("/hr/status", "{worn".toByteArray())
        assertEquals(false, Hub.watchStatus()!!.worn)
        assertEquals("not worn", Hub.state(Src.TICWATCH).note)
        assertEquals(80, Hub.state(Src.TICWATCH).battery)
    }
}
