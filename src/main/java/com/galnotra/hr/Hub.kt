/*
 * Gathers heart-rate readings from the TicWatch and the BLE source, lets Rules.choose pick the
 * active one, and passes its pulse to Out.send only while the receiving side reports live. Each
 * public entry point goes through init first, which loads the saved mode, when-mode and live flag
 * into this shared singleton once. Changes flow through changed, which refreshes BleHr,
 * republishes the want to the watch, settles the source and starts the main-thread tick. The tick
 * keeps settling every five seconds and, while visible, pings the watch through the Wearable node
 * and message clients to track the link. State read across threads is guarded by synchronizing on
 * the object.
 */
package com.galnotra.hr

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import org.json.JSONObject

// Picks the heart-rate source (TicWatch or BLE sensor), keeps the watch link
// state and sends the active pulse out.
object Hub {
    private const val TAG = "LilithHR"
    /**
     * a saved flag older than this, or with a negative age after a wall-clock change, is read as
     * not live at start.
     */
    private const val LIVE_KEEP_MS = 5 * 60_000L   // a saved "live" flag counts for 5 min

    private const val TICK_MS = 5_000L      // period of the ui loop
    private const val PING_MS = 15_000L     // least time between two pings unless forced

    private const val REPLY_MS = 10_000L    // no answer this long -> app missing on the watch

    /**
     * application context set once by init; until then the tick does nothing.
     */
    private var app: Context? = null
    private val ui = Handler(Looper.getMainLooper())

    @Volatile var visible = false
        private set
    @Volatile var live = false
        private set

    /**
     * cleared by netFailed, set again by any setLive call, and only read for the diagnosis.
     */
    @Volatile private var netOk = true
    @Volatile private var mode = Mode.AUTO
    @Volatile private var whenMode = When.APP_OPEN

    private var current: Src? = null

    /**
     * a reading of 0 or less replaces the source's Feed with a new empty one.
     */
    private var tic = Feed()
    private var ble = Feed()
    private var ticBpm = 0
    private var bleBpm = 0
    private var bleState = SrcState("")

    // watch link state.
    private var link = Rules.Link.UNKNOWN
    /**
     * time of the first ping still unanswered, 0 when none is pending.
     */
    private var waitingSince = 0L
    private var heardAt = 0L
    private var status: WatchStatus? = null
    private var pingAt = 0L
    private var watchName = "TicWatch"

    // last want sent to the watch, so the same one is not sent again.
    private var wantReason: String? = null
    /**
     * null makes the next publishWant send whatever the reason, which is how a failed put is
     * retried.
     */
    private var wantAt: Long? = null

    // what was last sent out.
    private var sentBpm = 0
    /**
     * sentBpm 0 means nothing or "no signal" was last sent, so the no-signal message goes out only
     * once.
     */
    private var sentAt = 0L
    private var sentSrc: Src? = null

    // runs every TICK_MS while the screen is visible or a source is active.
    private val tick = object : Runnable {
        override fun run() {
            val a = app ?: return
            settle(a)                 // lets sources time out without new readings
            if (visible) {
                publishWant(a)
                lookForWatch(a)
            }
            // the loop stops only when the screen is hidden and no source is active; clearing
            // ticking lets startTick post it again.
            if (!visible && synchronized(this@Hub) { current == null }) {
                ticking = false
                return
            }
            ui.postDelayed(this, TICK_MS)
        }
    }

    private fun now() = SystemClock.elapsedRealtime()

    private fun prefs(c: Context) = c.getSharedPreferences("hub", Context.MODE_PRIVATE)
    /**
     * the stored name is matched against the enum constants; a missing or unknown name gives the
     * default d.
     */
    private inline fun <reified T : Enum<T>> read(c: Context, k: String, d: T): T =
        enumValues<T>().firstOrNull { it.name == prefs(c).getString(k, null) } ?: d

    @Synchronized private fun init(c: Context): Context {
        // the first call stores the context; later calls return it without reading the preferences
        // again.
        app?.let { return it }
        val a = c.applicationContext!!
        mode = read(a, "mode", Mode.AUTO)
        whenMode = read(a, "when", When.APP_OPEN)
        // wall-clock age of the saved flag, e.g. saved 4 minutes ago gives 240000, inside 0 until
        // 300000, so live is restored.
        val age = System.currentTimeMillis() - prefs(a).getLong("liveAt", 0)
        live = prefs(a).getBoolean("live", false) && age in 0 until LIVE_KEEP_MS
        app = a
        return a
    }

    fun mode(c: Context) = init(c).let { mode }
    fun setMode(c: Context, m: Mode) {
        // the field is set before changed so publishWant and settle already use the new mode.
        val a = init(c); mode = m
        prefs(a).edit().putString("mode", m.name).apply()
        changed(a)
    }
    fun whenMode(c: Context) = init(c).let { whenMode }
    fun setWhen(c: Context, w: When) {
        val a = init(c); whenMode = w
        prefs(a).edit().putString("when", w.name).apply()
        changed(a)
    }

    fun setVisible(c: Context, v: Boolean) {
        val a = init(c)
        // repeated calls with the same value do nothing, so LiveCheck and the forced ping run once
        // per appearance.
        if (v == visible) return
        visible = v
        if (v) {
            synchronized(this) { waitingSince = 0L }   // a fresh look at the watch
            LiveCheck.start(a)
            // each time the screen appears, ping the watch right away.
            lookForWatch(a, force = true)
        }
        changed(a)
    }

    // the receiving side says whether it is live.
    fun setLive(c: Context, v: Boolean) {
        val a = init(c)
        // any word from the receiving side shows the network works again.
        netOk = true
        // the time is saved even when the value is unchanged, so the 5-minute window in init
        // counts from the latest report.
        prefs(a).edit().putBoolean("live", v).putLong("liveAt", System.currentTimeMillis()).apply()
        if (v == live) return
        live = v
        changed(a)
    }

    // sending failed.
    fun netFailed(c: Context) {
        init(c)
        netOk = false
    }

    fun wanted(c: Context) = init(c).let { Rules.reason(whenMode, live, visible) != null }

    // pass a change on to the sensor, the watch and the sender.
    private fun changed(a: Context) {
        // each step reads the state the caller just changed; startTick makes sure the loop runs to
        // keep it current.
        BleHr.refresh(a)
        publishWant(a)
        settle(a)
        startTick()
    }

    // a reading from a source; 0 or less means none.
    fun offer(c: Context, src: Src, bpm: Int) {
        val a = init(c)
        val t = now()
        synchronized(this) {
            val old = if (src == Src.TICWATCH) tic else ble
            // a positive reading extends the Feed at time t; none resets it so the source stops
            // counting as fresh.
            val f = if (bpm > 0) old.hit(t) else Feed()
            // a positive TicWatch reading also counts as an answer from the watch and marks the
            // link OK.
            if (src == Src.TICWATCH) { tic = f; ticBpm = bpm; if (bpm > 0) heard(t) }
            else { ble = f; bleBpm = bpm }
        }
        // settling first lets active() below see the source this reading may have made active.
        settle(a)
        // only the active source goes into the history.
        if (bpm > 0 && active() == src) History.add(a, bpm)
        startTick()
    }

    // picks the active source and sends its pulse out when it changed.
    private fun settle(a: Context) {
        val t = now()
        var toSend = 0
        var label = ""
        synchronized(this) {
            // the current source is passed so the choice can take it into account; null means no
            // source qualifies.
            val c = Rules.choose(mode, t, current, tic, ble)
            if (c != current) {
                Log.i(TAG, "source $current -> $c")
                current = c
            }
            // resetting here makes the first reading after going live count as moved and go out.
            if (!live) { sentBpm = 0; sentSrc = null; return }    // not live. nothing to send to.
            if (c == null) {
                // with no source a single 0 is sent; after that sentBpm is 0 and nothing repeats.
                if (sentBpm == 0) return
                label = "plus de signal"; toSend = 0
            } else {
                val src = if (c == Src.TICWATCH) tic else ble
                // moved when the source has a reading newer than the last send, or the source
                // switched.
                val moved = src.at > sentAt || c != sentSrc
                if (!moved) return
                // at most one send every 3 s for the same source.
                if (c == sentSrc && sentBpm != 0 && t - sentAt < Rules.SEND_MS) return
                toSend = if (c == Src.TICWATCH) ticBpm else bleBpm
                label = c.label
            }
            // bookkeeping is done under the lock; Out.send runs after it is released.
            sentBpm = toSend; sentAt = t; sentSrc = c
        }
        Out.send(a, toSend, label)
    }

    // only the BLE source reports its own state.
    fun report(c: Context, src: Src, st: SrcState) {
        init(c)
        // reports from other sources are ignored.
        if (src != Src.BLE) return
        synchronized(this) { bleState = st }
    }

    // what the screen is shown.
    @Synchronized fun state(src: Src): SrcState {
        val t = now()
        if (src == Src.BLE) {
            val s = bleState
            val f = ble.fresh(t)
            // a fresh Feed makes BLE present and measuring even when its own report says no; the
            // pulse is shown only while held.
            return s.copy(present = s.present || f, measuring = s.measuring || f,
                bpm = if (ble.held(t)) bleBpm else 0, atMs = ble.at)
        }
        val st = status
        return SrcState(watchName,
            // a reachable watch counts as present, with or without the app.
            present = link == Rules.Link.OK || link == Rules.Link.NO_APP || tic.fresh(t),
            measuring = tic.fresh(t) || st?.measuring == true,
            bpm = if (tic.held(t)) ticBpm else 0,
            atMs = tic.at,
            battery = st?.battery,
            note = watchNote(t))
    }

    /**
     * checks run in order and the first match wins: a fresh reading beats link trouble, which
     * beats the watch's own status fields.
     */
    private fun watchNote(t: Long) = when {
        tic.fresh(t) -> tr("measuring", "mesure")
        link == Rules.Link.UNKNOWN -> tr("searching…", "recherche…")
        link == Rules.Link.NO_WEAR || link == Rules.Link.NO_NODE -> tr("not reachable", "pas jointe")
        link == Rules.Link.NO_APP -> tr("app missing on the watch", "appli absente de la montre")
        status?.permission == false -> tr("permission missing", "autorisation manquante")
        status?.auto == false -> tr("Auto is off", "Auto éteint")
        status?.worn == false -> tr("not worn", "pas portée")
        status?.measuring == true -> tr("looking for the pulse", "cherche le pouls")
        else -> tr("connected, idle", "connectée, au repos")
    }

    /**
     * recomputed from the current time, so it can differ from the source stored at the last
     * settle.
     */
    @Synchronized fun active(): Src? = Rules.choose(mode, now(), current, tic, ble)

    @Synchronized fun bpm(): Int = when (active()) {
        Src.TICWATCH -> ticBpm
        Src.BLE -> bleBpm
        null -> 0
    }

    @Synchronized fun watchStatus(): WatchStatus? = status

    // one sentence for the screen. the checks live in Rules.
    fun diagnosis(c: Context): String {
        init(c)
        // the sensor name is read before taking the lock.
        val bt = BleHr.sensorName(c)
        synchronized(this) {
            return Rules.diagnosis(Rules.Facts(
                mode, whenMode, live, netOk, visible,
                active(), link, status, bt, bleState.note, bleState.present))
        }
    }

    // ask the watch. only when the answer changed, and now and then again.
    private fun publishWant(a: Context) {
        // in BLE mode the watch is not needed.
        val reason = if (mode == Mode.BLE) null else Rules.reason(whenMode, live, visible)
        synchronized(this) {
            // wantAt is set before the put, so another call in the meantime does not send the same
            // want again.
            if (!Rules.mustSend(reason, wantReason, wantAt, now())) return
            wantReason = reason; wantAt = now()
        }
        val req = PutDataMapRequest.create("/hr/want").apply {
            // reason is empty when not wanted; the wall-clock time gives each put new content.
            dataMap.putBoolean("want", reason != null)
            dataMap.putString("reason", reason ?: "")
            dataMap.putLong("t", System.currentTimeMillis())
        }.asPutDataRequest().setUrgent()     // send now, not batched
        Log.i(TAG, "want=${reason ?: "no"} -> watch")
        Wearable.getDataClient(a).putDataItem(req).addOnFailureListener {
            Log.w(TAG, "want not sent: ${it.message}")
            synchronized(this) { wantAt = null }    // not sent. send again next time
        }
    }

    // turns Auto on or off on the watch.
    fun setWatchAuto(c: Context, on: Boolean) {
        val a = init(c)
        // one message per connected node.
        toNodes(a) { id ->
            Wearable.getMessageClient(a)
                .sendMessage(id, "/hr/auto", (if (on) "1" else "0").toByteArray())
        }
    }

    private fun toNodes(a: Context, act: (String) -> Unit) {
        // the node lookup also updates the link state, so every ping or Auto change refreshes it.
        Wearable.getNodeClient(a).connectedNodes
            .addOnSuccessListener { nodes ->
                synchronized(this) {
                    if (nodes.isEmpty()) {
                        // no nodes: the pending ping is forgotten so its timeout cannot turn into
                        // NO_APP.
                        link = Rules.Link.NO_NODE; status = null; waitingSince = 0L
                    } else {
                        (nodes.firstOrNull { it.isNearby } ?: nodes[0]).also { watchName = it.displayName }
                        // finding a node turns NO_NODE or NO_WEAR back to UNKNOWN until the watch
                        // answers; OK and NO_APP are kept.
                        if (link == Rules.Link.NO_NODE || link == Rules.Link.NO_WEAR) link = Rules.Link.UNKNOWN
                    }
                }
                // act runs for every node, outside the lock.
                nodes.forEach { act(it.id) }
            }
            .addOnFailureListener {
                Log.w(TAG, "nodes: ${it.message}")
                // the node client itself failed, so the Wearable layer counts as unavailable.
                synchronized(this) { link = Rules.Link.NO_WEAR; status = null }
            }
    }

    private fun lookForWatch(a: Context, force: Boolean = false) {
        val t = now()
        synchronized(this) {
            // pinged but silent: the app is missing on the watch.
            val silent = waitingSince != 0L && t - waitingSince >= REPLY_MS
            // e.g. pinged at 100000, last heard at 95000: at 110000 both hold and the link becomes
            // NO_APP.
            val deaf = t - heardAt >= REPLY_MS
            // not set while the watch is unreachable, since that already explains the silence.
            if (silent && deaf && link != Rules.Link.NO_NODE && link != Rules.Link.NO_WEAR) {
                link = Rules.Link.NO_APP
                status = null
            }

            // ping, at most every PING_MS unless forced.
            if (!force && t - pingAt < PING_MS) return
            // pingAt is set before the node lookup, so calls during the lookup do not ping again.
            pingAt = t
        }
        toNodes(a) { id ->
            synchronized(this) { if (waitingSince == 0L) waitingSince = now() }
            Wearable.getMessageClient(a).sendMessage(id, "/hr/ping", ByteArray(0))
        }
    }

    // the watch answered.
    private fun heard(t: Long) { heardAt = t; waitingSince = 0L; link = Rules.Link.OK }

    fun onWatchStatus(c: Context, json: String) {
        init(c)
        // missing fields take defaults; a battery outside 0..100 becomes null; unparsable JSON is
        // logged and dropped.
        val st = try {
            JSONObject(json).let {
                WatchStatus(
                    auto = it.optBoolean("auto", true),
                    measuring = it.optBoolean("measuring"),
                    // null when the watch cannot tell.
                    worn = if (it.isNull("worn")) null else it.optBoolean("worn"),
                    permission = it.optBoolean("permission", true),
                    battery = it.optInt("battery", -1).takeIf { b -> b in 0..100 },
                    ver = it.optString("ver"),
                    bpm = it.optInt("bpm", 0))
            }
        } catch (e: Exception) { Log.w(TAG, "bad watch status: ${e.message}"); return }
        // a valid status counts as an answer, clearing the pending ping and marking the link OK.
        synchronized(this) { status = st; heard(now()) }
    }

    // called every minute; keeps the want and the watch link fresh.
    fun onMinute(c: Context) {
        val a = init(c)
        publishWant(a)
        settle(a)
        // when hidden, the watch is pinged only if the pulse is wanted, the mode is not BLE and no
        // fresh TicWatch reading exists.
        if (!visible) {
            if (!wanted(a) || mode == Mode.BLE) return
            // the watch still sends its pulse; no need to ping.
            if (synchronized(this) { tic.fresh(now()) }) return
        }
        lookForWatch(a)
    }

    /**
     * touched only on the main thread, by startTick's posted block and the tick, so it needs no
     * lock.
     */
    private var ticking = false
    private fun startTick() {
        ui.post {
            // the check keeps a second loop from starting while one is running.
            if (!ticking) { ticking = true; ui.postDelayed(tick, TICK_MS) }
        }
    }
}
