/*
 * The main screen, built in code: the pulse, the diagnosis, a card per source, the last hour and
 * the routes, refreshed each second while shown; below them the settings, the Bluetooth sensor
 * and the Second Life link.
 */
package com.galnotra.hr

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Builds its whole view tree in code in build() and fills it in refresh(), which reads Hub,
 * History, Out and BleHr; build() runs again whenever a change alters which controls or labels are
 * shown.
 */
class MainActivity : Activity() {
    /**
     * Runs the tick on the main thread; onPause removes the tick's pending post from this same
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var heart: HeartView
    private lateinit var diag: TextView
    /**
     * Holds one card per Src value, in the order of Src.values(). refresh() zips the cards with
     * that same list, so a card is matched to its source only by position.
     */
    private lateinit var cards: List<TextView>
    private lateinit var graph: GraphView
    private lateinit var route: TextView
    private lateinit var sensor: TextView
    /**
     * Refreshes, then reposts itself 1000 ms later. The result is one refresh a second, from
     * onResume until onPause removes the pending post.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); main.postDelayed(this, 1000) }
    }

    /**
     * Builds the screen once here. Language changes, pairing and unpairing call build() again,
     * replacing every lateinit view field.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        build()
    }

    override fun onResume() {
        super.onResume()
        // Tells Hub the screen is shown before the first tick. onPause undoes both steps in
        // reverse order.
        Hub.setVisible(this, true)
        main.post(tick)
    }

    override fun onPause() {
        super.onPause()
        // Stops the tick first, so no refresh runs once Hub has been told the screen is hidden.
        main.removeCallbacks(tick)
        Hub.setVisible(this, false)
    }

    /** Builds the whole screen in the current language. */
    private fun build() {
        // Each call makes fresh views and reassigns the lateinit fields to them, so later ticks
        // write to the new tree; setContentView below drops the old one.
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        heart = HeartView(this).also { col.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, 520)) }
        diag = text(col, "", Ui.TEXT, 18f)
        // Makes one card per source, in Src.values() order, to match the zip in refresh().
        cards = Src.values().map {
            text(col, "", Ui.TEXT, 15f).apply { background = Ui.box(Ui.CARD, Ui.LINE, 24f, 2); setPadding(24, 24, 24, 24) }
        }
        graph = GraphView(this).also { col.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, 360)) }
        route = text(col, "", Ui.DIM, 14f)

        // Passes the tapped index straight to Mode.values()[it], and the initial check comes from
        // Hub.mode's ordinal. These three labels must therefore stay in Mode's declaration order:
        // tapping "TicWatch" gives index 1, which selects Mode.values()[1].
        choice(col, tr("Source", "Source"), listOf("Auto", "TicWatch", Src.BLE.label), Hub.mode(this).ordinal) {
            Hub.setMode(this, Mode.values()[it])
        }
        // Works like the Source row: the labels' order must follow When's declaration order,
        // because the index is used as an ordinal.
        choice(col, tr("Measure", "Mesurer"), listOf(tr("in SL", "dans SL"), tr("app open", "appli ouverte"),
            tr("always", "toujours")), Hub.whenMode(this).ordinal) { Hub.setWhen(this, When.values()[it]) }
        // Every label is fixed when build() runs, so a language change rebuilds the whole screen
        // in the new language.
        choice(col, tr("Language", "Langue"), listOf("English", "Français"), if (Lang.fr) 1 else 0) {
            Lang.set(this, it == 1); build()
        }
        // The box starts unchecked when the watch has sent no status yet, because a null status
        // never compares equal to true.
        check(col, tr("Watch Auto", "Auto de la montre"), Hub.watchStatus()?.auto == true) { Hub.setWatchAuto(this, it) }

        sensor = text(col, "", Ui.TEXT, 15f)
        button(col, tr("Choose", "Choisir")) { chooseSensor() }
        // Clears the chosen sensor; BleTest shows this stops the BleHr service. refresh() updates
        // the sensor text at once, without waiting for the tick.
        button(col, tr("Forget", "Oublier")) { BleHr.choose(this, null, null); refresh() }

        text(col, tr("Second Life link", "Lien Second Life"), Ui.DIM, 14f)
        // Shows only one of two controls: Unpair when already paired, or the code field and Pair
        // button otherwise.
        if (Pairing.paired(this)) button(col, tr("Unpair", "Dissocier")) {
            // Unpairs on a worker thread, then rebuilds on the UI thread so the code field and
            // Pair button take the Unpair button's place.
            Thread { Pairing.unpair(this); runOnUiThread { build() } }.start()
        } else {
            val code = field(col, "", tr("Code shown by the item", "Code affiché par l'objet"))
            button(col, tr("Pair", "Associer")) { pair(code.text.toString()) }
        }
        check(col, tr("Send straight to the item", "Envoyer directement à l'objet"), Out.directOn(this)) {
            Out.setDirect(this, it)
        }
        // The field starts empty when no address is stored.
        val addr = field(col, Out.address(this) ?: "", tr("Item address", "Adresse de l'objet"))
        button(col, tr("Save the address", "Enregistrer l'adresse")) {
            // Sends null for a blank or all-space field. The toast appears only when setAddress
            // returns false.
            if (!Out.setAddress(this, addr.text.toString().ifBlank { null }))
                say(tr("This is not a Second Life item address.", "Ce n'est pas une adresse d'objet Second Life."))
        }

        // The tests find every view through R.id.scroll. The refresh() that follows fills the new
        // views at once instead of leaving them blank until the next tick.
        setContentView(ScrollView(this).apply { id = R.id.scroll; setBackgroundColor(Ui.BG); addView(col) })
        refresh()
    }

    private fun refresh() {
        // Copies the current values from Hub, History, Out and BleHr into the views made by the
        // latest build().
        heart.bpm = Hub.bpm()
        diag.text = Hub.diagnosis(this)
        cards.zip(Src.values()).forEach { (v, src) ->
            val st = Hub.state(src)
            // Example card: "HRM · Receiving the pulse.\n72 BPM · 80 % · " followed by the age
            // text. A source with no name shows its label, a bpm of 0 or less shows "--", and a
            // null battery is left out.
            v.text = "${st.name.ifEmpty { src.label }} · ${st.note}\n" +
                (if (st.bpm > 0) "${st.bpm} BPM" else "--") +
                (st.battery?.let { " · $it %" } ?: "") + " · " + History.ageText(st.atMs)
        }
        graph.set(History.lastHour(this))
        // Puts Out.status() on the first line and then each route on a line of its own.
        route.text = (listOf(Out.status()) + Out.routes(this)).joinToString("\n")
        // The sensor's status line is added on a second line only when it is non-empty.
        sensor.text = (BleHr.sensorName(this) ?: tr("No sensor chosen", "Aucun capteur choisi")) +
            if (BleHr.status.isEmpty()) "" else "\n" + BleHr.status
    }

    private fun pair(typed: String) {
        // cleanCode gives null for unusable input, for example "12-AB" in MainActivityTest. The
        // toast is shown, and say() returns Unit, so pair() ends there.
        val code = cleanCode(typed)
            ?: return say(tr("The code has 8 letters and digits.", "Le code a 8 lettres et chiffres."))
        // Pairs on a worker thread, because MainActivityTest's companion LinkTest shows pairing
        // reaching a server. The answer comes back to the UI thread to show a toast and rebuild,
        // which swaps the code field for Unpair after success.
        Thread {
            val r = Pairing.pair(this, code)
            runOnUiThread {
                // The when covers all four Pairing.Result values, so adding a result means adding
                // a message here.
                say(when (r) {
                    Pairing.Result.OK -> tr("Paired.", "Associé.")
                    Pairing.Result.BAD_CODE -> tr("Unknown code.", "Code inconnu.")
                    Pairing.Result.SLOW_DOWN -> tr("Too many tries, wait a little.", "Trop d'essais, attends un peu.")
                    Pairing.Result.NO_NETWORK -> tr("No network.", "Pas de réseau.")
                })
                build()
            }
        }.start()
    }

    private fun chooseSensor() {
        // Without Bluetooth permission, asks for it and returns. onRequestPermissionsResult calls
        // back into this method only once permission is allowed.
        if (!BleHr.allowed(this)) return requestPermissions(BleHr.needed(), 1)
        val scan = SensorScan(this)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }
        val d = AlertDialog.Builder(this, R.style.CardioDialog)
            .setTitle(tr("Choose a sensor", "Choisir un capteur"))
            .setView(ScrollView(this).apply { addView(list) })
            .setNegativeButton(tr("Close", "Fermer"), null)
            .setOnDismissListener { scan.stop() }
            .show()
        // Each scan report rebuilds the list from scratch. An empty report shows scan.problem in
        // place of rows, for example "Turn on Bluetooth first." when the adapter is off.
        scan.start { found ->
            list.removeAllViews()
            if (found.isEmpty()) text(list, scan.problem, Ui.DIM, 14f)
            found.forEach { f ->
                text(list, "${f.name}\n${f.hint}", Ui.TEXT, 16f).setOnClickListener {
                    // Saves the device's address and name, closes the dialog (which stops the
                    // scan) and shows the new sensor at once.
                    BleHr.choose(this, f.addr, f.name); d.dismiss(); refresh()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<String>, res: IntArray) {
        // Ignores the request code and results and checks the permissions again. If they are still
        // denied, nothing happens, so no request loop starts.
        if (BleHr.allowed(this)) chooseSensor()
    }

    private fun say(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /**
     * Each helper adds its view to the parent and returns it, so callers can keep a reference, as
     * build() does with the fields.
     */
    private fun text(p: LinearLayout, s: String, color: Int, size: Float) = TextView(this).apply {
        text = s; setTextColor(color); textSize = size; setPadding(0, 12, 0, 12)
    }.also { p.addView(it) }

    private fun button(p: LinearLayout, s: String, act: () -> Unit) = Button(this).apply {
        text = s; setTextColor(Ui.TEXT); background = Ui.box(Ui.CARD, Ui.ROSE, 24f, 2)
        setOnClickListener { act() }
    }.also { p.addView(it) }

    private fun field(p: LinearLayout, s: String, hint: String) = EditText(this).apply {
        setText(s); this.hint = hint; setTextColor(Ui.TEXT); setHintTextColor(Ui.DIM)
    }.also { p.addView(it) }

    private fun check(p: LinearLayout, s: String, on: Boolean, set: (Boolean) -> Unit) = CheckBox(this).apply {
        text = s; setTextColor(Ui.TEXT); isChecked = on
        setOnCheckedChangeListener { _, v -> set(v) }
    }.also { p.addView(it) }

    /** A row of choices; [pick] gets the index of the one tapped. */
    private fun choice(p: LinearLayout, title: String, names: List<String>, on: Int, pick: (Int) -> Unit) {
        text(p, title, Ui.DIM, 14f)
        val g = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        names.forEachIndexed { i, n ->
            g.addView(RadioButton(this).apply { id = i + 1; text = n; setTextColor(Ui.TEXT) })
        }
        // Checks the initial choice before the listener is set, so building the row does not call
        // pick. For the language row, such a call would rebuild the screen again.
        g.check(on + 1)
        g.setOnCheckedChangeListener { _, id -> pick(id - 1) }
        p.addView(g)
    }
}
