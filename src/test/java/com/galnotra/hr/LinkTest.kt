/*
 * Runs pairing and delivery against a LinkServer on this machine, and checks the link's pure
 * rules. liveCheck runs the alarm receiver, then waits for its worker thread. The main test
 * follows one link from a wrong and a right code, through direct and server delivery and a
 * not-worn answer, to unpairing. The rule tests trace Router's route dropping and back-off,
 * WherePoll's timing and isSlAddress's accepted form.
 */
package com.galnotra.hr

import android.content.Intent
import link.LinkServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Runs the alarm's receiver and waits for its thread. */
fun liveCheck() {
    val app = RuntimeEnvironment.getApplication()
    LiveCheck().onReceive(app, Intent(app, LiveCheck::class.java))
    // Sleeps so the receiver's own thread can finish, then idles the main looper to run whatever
    // it posted back.
    Thread.sleep(1500)
    ShadowLooper.idleMainLooper()
}

/** Conscrypt off: the JDK's TLS, which the stand-in uses, then serves both sides and reads the trust store. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    /**
     * Each test instance starts its own server, which stop() shuts down after the test.
     */
    private val server = LinkServer().start()
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = server.stop()

    @Test fun pairThenLiveThenThePulseReachesTheItemDirectlyOrThroughTheServer() {
        assertEquals(Pairing.Result.BAD_CODE, Pairing.pair(app, "22222222"))
        // Only the code the server issued pairs. A successful pairing stores the server's item
        // address and turns direct sending on.
        assertEquals(Pairing.Result.OK, Pairing.pair(app, server.code))
        assertEquals(server.address, Out.address(app))
        assertTrue(Out.directOn(app))
        liveCheck()
        assertTrue(Hub.live)
        // Hub is live at this point, so the offered pulse is sent, and the item receives it within
        // the 1 500 ms sleep.
        Hub.offer(app, Src.TICWATCH, 72)
        Thread.sleep(1500)
        assertEquals(listOf(72), server.got)
        assertEquals("Sent directly to Second Life", Out.status())

        Out.setDirect(app, false)
        // With direct sending off, the next pulse goes through the server, so the status changes
        // to the server route.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        Hub.offer(app, Src.TICWATCH, 75)
        Thread.sleep(1500)
        assertEquals(listOf(72, 75), server.got)
        assertEquals("Sent through the Heartbeat server", Out.status())

        // Once delivery is old, the check asks again and finds the item taken off.
        server.worn = false
        // Ninety-one seconds on, the last delivery is stale, so the live check asks the server
        // again.
        ShadowLooper.idleMainLooper(91, TimeUnit.SECONDS)
        liveCheck()
        assertFalse(Hub.live)

        // Unpairing also clears the stored item address.
        Pairing.unpair(app)
        assertFalse(Pairing.paired(app))
        assertNull(Out.address(app))
    }
}

@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class LinkDownTest {
    @Test fun aLiveCheckWithTheServerDownReportsNoInternet() {
        val app = RuntimeEnvironment.getApplication()
        val server = LinkServer().start()
        Pairing.pair(app, server.code)
        // Stopping the server after pairing leaves a pulse with no reachable link, which the
        // diagnosis reports as no internet.
        server.stop()
        Hub.offer(app, Src.TICWATCH, 72)
        liveCheck()
        assertTrue(Hub.diagnosis(app).startsWith("Your pulse is being read, but there is no internet"))
    }
}

@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class LinkRulesTest {
    @Test fun routerDropsTheDirectRouteOn404BacksOffAndIgnoresAnOldAddress() {
        var t = 0L
        var code = 404
        val sent = mutableListOf<String>()
        // The Router here gets a settable clock, a direct sender that records the URL and returns
        // code, and a server sender that always answers 200.
        val r = Router({ t }, { url, _ -> sent.add(url); code }, { 200 })
        r.set(true, "a")
        // A 404 from "a" drops the direct route for that address, so the second delivery does not
        // try "a" again.
        r.deliver(70); r.deliver(70)
        assertEquals(listOf("a"), sent)
        // A new address brings the direct route back. A 500 then pauses it for 15 000 ms: at 14
        // 999 only the server remains, and at 15 000 direct returns.
        r.set(true, "b"); code = 500
        r.deliver(70)
        t = 14_999; assertEquals(listOf("server"), r.routes())
        t = 15_000; assertEquals(listOf("direct", "server"), r.routes())
        r.deliver(70)
        // The second failure, at 15 000, pauses direct for 30 000 ms, so at 44 999 it is still
        // off.
        t = 44_999; assertEquals(listOf("server"), r.routes())
        // For these four counts, the pause doubles from 15 000 ms per failure and stops at 300 000
        // ms.
        assertEquals(listOf(15_000L, 30_000L, 240_000L, 300_000L), listOf(1, 2, 5, 9).map { Router.pause(it) })
        // The address changes while a send is out: its 404 no longer counts.
        lateinit var moving: Router
        // The sender itself moves the address to "d" before answering 404, so the 404 counts
        // against "c" and direct stays open for "d".
        moving = Router({ 0 }, { _, _ -> moving.set(true, "d"); 404 }, { 200 })
        moving.set(true, "c")
        moving.deliver(70)
        assertEquals(listOf("direct", "server"), moving.routes())
    }

    @Test fun aWhereAnswered403ForgetsTheLink() {
        val app = RuntimeEnvironment.getApplication()
        val first = LinkServer().start()
        Pairing.pair(app, first.code)
        first.stop()
        // A fresh server does not know the earlier pairing. Its refusal makes live return false,
        // forget the pairing and turn direct sending off.
        val other = LinkServer().start()
        try {
            assertEquals(false, Pairing.live(app, true))
            assertFalse(Pairing.paired(app))
            assertFalse(Out.directOn(app))
        } finally { other.stop() }
    }

    @Test fun wherePollAsksWhenUnknownWhenDeliveryIsStaleOrWhileNotWornRecently() {
        val p = WherePoll()
        // With no answer yet, a check is due at once.
        assertTrue(p.due(0, false, 0))
        p.answer(1_000, true)
        // After a worn answer at 1 000, a check at 50 000 with a delivery at 10 000 is not due,
        // while one at 101 000 is.
        assertFalse(p.due(50_000, false, 10_000))
        assertTrue(p.due(101_000, false, 10_000))
        p.answer(200_000, false)
        assertTrue(p.due(700_000, false, 0))
        p.answer(700_000, false)
        // After a not-worn answer at 700 000, a check at 800 001 is due only when the second
        // argument is true; by 995 000 it is due anyway.
        assertFalse(p.due(800_001, false, 0))
        assertTrue(p.due(800_001, true, 0))
        assertTrue(p.due(995_000, false, 0))
    }

    @Test fun onlySecondLifeCapabilityAddressesPass() {
        // Accepts only https on port 12043 with a lowercase /cap/ id and nothing after it.
        val cap = "/cap/0123abcd-0123-4567-89ab-0123456789ab"
        assertTrue(isSlAddress("https://simhost-0123abcd.agni.secondlife.io:12043$cap"))
        assertTrue(isSlAddress("https://sim1234.aditi.lindenlab.com:12043$cap"))
        assertFalse(isSlAddress("http://simhost-0123abcd.agni.secondlife.io:12043$cap"))
        assertFalse(isSlAddress("https://simhost-0123abcd.agni.secondlife.io:443$cap"))
        assertFalse(isSlAddress("https://simhost-0123abcd.agni.secondlife.io:12043${cap.uppercase()}"))
        assertFalse(isSlAddress("https://simhost-0123abcd.agni.secondlife.io:12043$cap?x=1"))
    }
}
