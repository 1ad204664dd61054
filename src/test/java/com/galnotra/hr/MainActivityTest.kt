/*
 * Drives MainActivity under Robolectric: the shown pulse and diagnosis, the source choice kept
 * across a new activity, and a malformed pairing code refused. views() flattens a view tree
 * depth-first with the parent before its children, and the other tests reuse it too.
 */
package com.galnotra.hr

import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** A view and all that it holds. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun texts(a: MainActivity) =
        views(a.findViewById(R.id.scroll)).filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun showsThePulseAndKeepsTheModeAndRefusesABadCode() {
        // Runs the activity through create, start and resume, so the one-second tick is running.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        Hub.offer(a, Src.TICWATCH, 72)
        // Waits just past one tick, so refresh() has copied the offered 72 into the heart view.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS)
        val root = a.findViewById<View>(R.id.scroll)
        assertEquals(72, views(root).filterIsInstance<HeartView>().single().bpm)
        assertTrue(texts(a).contains(Hub.diagnosis(a)))

        // The click goes through choice()'s listener, which stores Mode.BLE through Hub.setMode.
        views(root).filterIsInstance<RadioButton>().first { it.text == Src.BLE.label }.performClick()
        assertEquals(Mode.BLE, Hub.mode(a))
        c.pause().stop().destroy()
        // A brand-new activity shows BLE checked, because the mode persists outside the activity.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(views(again.findViewById(R.id.scroll)).filterIsInstance<RadioButton>()
            .first { it.text == Src.BLE.label }.isChecked)

        val all = views(again.findViewById(R.id.scroll))
        // Not yet paired, so the first EditText is the pairing code field, which build() adds
        // before the address field.
        all.filterIsInstance<EditText>().first().setText("12-AB")
        all.filterIsInstance<Button>().first { it.text == "Pair" }.performClick()
        assertEquals("The code has 8 letters and digits.", ShadowToast.getTextOfLatestToast())
        assertFalse(Pairing.paired(again))
    }
}
