package com.galnotra.hr

import android.content.Intent
import link.LinkServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper

/** Runs the alarm's receiver and waits for its thread. */
fun liveCheck() {
    val app = RuntimeEnvironment.getApplication()
    LiveCheck().onReceive(app, Intent(app, LiveCheck::class.java))
    Thread.sleep(1500)
    ShadowLooper.idleMainLooper()
}

/** Conscrypt off: the JDK's TLS, which the stand-in uses, then serves both sides and reads the trust store. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val server = LinkServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = server.stop()

    @Test fun pairThenLiveThenThePulseReachesTheItem() {
        assertEquals(Pairing.Result.OK, Pairing.pair(app, server.code))
        assertEquals(server.address, Out.address(app))
        assertTrue(Out.directOn(app))
        liveCheck()
        assertTrue(Hub.live)
        Hub.offer(app, Src.TICWATCH, 72)
        Thread.sleep(1500)
        assertEquals(listOf(72), server.got)
        assertEquals("Sent directly to Second Life", Out.status())
        println(Out.routes(app))
    }
}
