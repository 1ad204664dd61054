/*
 * Collects possible heart-rate sensors from several Bluetooth sources into one map keyed by
 * address, and hands the sorted list to a single listener. start() resets state and checks
 * permission and the adapter. It then feeds GATT-connected and bonded devices through known(),
 * asks the Wear OS node client for watch names, and starts an unfiltered BLE scan whose results go
 * through heard(). Both paths merge rows through put(), which reports whether anything changed, so
 * emit() runs only on real updates. The timeout stops the radio but keeps the listener, while
 * stop() also drops the listener so nothing more is reported.
 */
package com.galnotra.hr

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import com.google.android.gms.wearable.Wearable
import java.util.LinkedHashMap

/**
 * One search through every channel: devices already connected, the phone's
 * paired list, the connected Wear OS nodes, and a BLE scan that stops on its
 * own after 30 seconds.
 */
class SensorScan(private val c: Context) {
    /**
     * The listener; null after stop(), which turns emit() into a no-op.
     */
    private var out: ((List<Found>) -> Unit)? = null
    /**
     * The callback of the running scan; non-null means a scan is active and stopRadio() has to
     * stop it.
     */
    private var cb: ScanCallback? = null
    private val main = Handler(Looper.getMainLooper())

    /** addr to row, newest state wins. */
    private val all = LinkedHashMap<String, Found>()

    /** Lowercased display names of the connected Wear OS nodes. */
    private var wearNames = emptySet<String>()

    /** Why nothing answered, in words a person can act on. */
    var problem = ""
        private set

    /**
     * Stops only the radio and leaves out set, so a late Wear node reply can still update the
     * list.
     */
    private val timeout = Runnable { stopRadio() }

    private val mgr get() = c.getSystemService(BluetoothManager::class.java)

    fun start(onChange: (List<Found>) -> Unit) {
        // Stopping first cancels any earlier scan and its pending timeout before state is reset;
        // without it a second start would leave the first callback scanning.
        stop()
        all.clear()
        problem = ""
        out = onChange
        val adapter = mgr?.adapter
        if (!BleHr.allowed(c)) {
            problem = tr(
                "Allow Bluetooth to search for a sensor.",
                "Autorise le Bluetooth pour chercher un capteur.",
            )
            // Each early exit emits the empty list so the listener can show problem.
            emit()
            return
        }
        if (adapter == null || !adapter.isEnabled) {
            problem = tr("Turn on Bluetooth first.", "Active le Bluetooth d'abord.")
            emit()
            return
        }
        try {
            // Devices currently connected over GATT.
            val connected = mgr!!.getConnectedDevices(BluetoothProfile.GATT)
            // near = true here; put() keeps near true once any source has set it.
            for (d in connected) known(d, near = true)
            // Paired devices: known() keeps only the ones that may be sensors.
            for (d in adapter.bondedDevices) known(d, near = false)
            emit()

            // The connected Wear OS nodes: their names mark watches.
            Wearable.getNodeClient(c.applicationContext).connectedNodes
                .addOnSuccessListener { nodes ->
                    wearNames = nodes.map { it.displayName.lowercase() }.toSet()
                    // Re-evaluate everything already shown against the fresh
                    // node list.
                    for ((addr, f) in all.toMap()) if (isWear(f.name)) {
                        // Rebuilding the row lets isWear and the hint pick up the new node names;
                        // looping over a copy avoids changing the map while iterating it.
                        all[addr] = make(addr, f.name, f.near, f.hr)
                    }
                    emit()
                }

            // Without an LE scanner the connected and paired rows stand, and no timeout is posted.
            val scanner = adapter.bluetoothLeScanner ?: return
            val cb = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, r: ScanResult) = heard(r)

                override fun onScanFailed(code: Int) {
                    Log.w("LilithHR", "ble scan failed $code")
                    problem = tr(
                        "The search didn't start. Wait 30 seconds and try again.",
                        "La recherche n'a pas démarré. Attends 30 secondes et réessaie.",
                    )
                    emit()
                }
            }
            // Stored before startScan so that stopRadio() can stop this scan even if it is called
            // right away.
            this.cb = cb
            // Low latency and no filters: unnamed sensors must show too.
            scanner.startScan(
                null,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                cb,
            )
            // stopRadio() removes this post when the scan ends earlier.
            main.postDelayed(timeout, 30_000)
        } catch (e: Exception) {
            Log.w("LilithHR", "ble scan", e)
            problem = tr("Bluetooth unavailable.", "Bluetooth indisponible.")
            emit()
        }
    }

    fun stop() {
        // Cleared first so that a late callback, such as the Wear node reply, no longer reaches
        // the old listener.
        out = null
        stopRadio()
    }

    private fun stopRadio() {
        main.removeCallbacks(timeout)
        // Clearing cb before stopScan makes repeated calls no-ops; stopScan is tried only while
        // the adapter is enabled.
        val cb = cb ?: return
        this.cb = null
        try {
            mgr?.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner?.stopScan(cb)
        } catch (e: Exception) {
            Log.w("LilithHR", "ble stop scan: ${e.message}")
        }
    }

    private fun emit() {
        out?.invoke(sortFound(all.values))
    }

    /** A watch: either its family is Wear OS or its name is a connected node's. */
    private fun isWear(name: String): Boolean =
        familyOf(name).wearOs || name.lowercase() in wearNames

    /**
     * Derives wearOs and the hint from the name on every call, so a row rebuilt after wearNames
     * changes gets the new watch status.
     */
    private fun make(addr: String, name: String, near: Boolean, hr: Boolean?) =
        Found(addr, name, near, hr, isWear(name), hintFor(familyOf(name), hr, isWear(name)))

    /** A connected or paired device, skipped when it can't be a sensor. */
    private fun known(d: BluetoothDevice, near: Boolean) {
        val name = d.name ?: return
        // Heart rate service (0x180D) among the cached UUIDs; null if not seen.
        val hr = if (d.uuids?.any { it.uuid == BleHr.uuid(0x180D) } == true) true else null
        // Known families and devices with the heart rate service bypass these filters; for the
        // rest, classic-only devices and the listed major classes are dropped.
        if (hr == null && familyOf(name) == Family.OTHER) {
            if (d.type == BluetoothDevice.DEVICE_TYPE_CLASSIC) return
            // Audio gear, phones, computers and peripherals are not sensors.
            val major = d.bluetoothClass?.majorDeviceClass
            if (major == BluetoothClass.Device.Major.AUDIO_VIDEO ||
                major == BluetoothClass.Device.Major.PERIPHERAL ||
                major == BluetoothClass.Device.Major.COMPUTER ||
                major == BluetoothClass.Device.Major.PHONE
            ) return
        }
        put(d.address, name, near, hr)
    }

    /** One scan result; unnamed devices get a name from their address. */
    private fun heard(r: ScanResult) {
        val rec = r.scanRecord
        // Heart rate service in the advertising record; null if absent.
        val hr = if (rec?.serviceUuids?.contains(ParcelUuid(BleHr.uuid(0x180D))) == true) true else null
        val name = rec?.deviceName ?: r.device.name
        val addr = r.device.address
        // Neither advertising the heart service nor of a known family, and
        // not already listed: skip it.
        if (hr == null && familyOf(name) == Family.OTHER && addr !in all) return
        // The fallback uses the last five address characters: AA:BB:CC:DD:EE:FF gives "Sensor
        // EE:FF".
        if (put(addr, name ?: tr("Sensor ${addr.takeLast(5)}", "Capteur ${addr.takeLast(5)}"), true, hr)) {
            emit()
        }
    }

    /**
     * Merge one result into the list. Returns whether anything actually
     * changed, so repeated adverts don't re-emit the list.
     */
    private fun put(addr: String, name: String, near: Boolean, hr: Boolean?): Boolean {
        val prev = all[addr]
        // The first stored name is kept, near stays true once seen, and a null hr keeps the old
        // value: a device first seen with hr true that later advertises without the service stays
        // true.
        val made = make(addr, prev?.name ?: name, prev?.near == true || near, hr ?: prev?.hr)
        // Compared with ==, so an unchanged advert returns false and heard() skips emit().
        if (made == prev) return false
        all[addr] = made
        return true
    }
}

/*
 * Helpers that SensorScan uses to map a name to a Family, choose the localized hint for a found
 * device, and order rows for display. sortFound relies on false sorting before true, so each key
 * moves rows where it is true further down.
 */
/** The family whose pattern matches [name], or OTHER. */
fun familyOf(name: String?): Family =
    if (name.isNullOrBlank()) Family.OTHER else Family.entries.firstOrNull { it.matches(name) } ?: Family.OTHER

/**
 * Branch order matters: TICWATCH is tested before the general Wear OS case, and both come before
 * hr, so a watch that already shares its pulse still gets a watch hint.
 */
fun hintFor(f: Family, hr: Boolean?, wearOs: Boolean): String = when {
    // Goes through the app on the watch: not picked here.
    f == Family.TICWATCH ->
        tr(
            "Works through the Heartbeat app on the watch: no need to pick it here.",
            "Passe par l'appli Heartbeat de la montre : pas besoin de la choisir ici.",
        )

    // Any Wear OS watch goes through the app installed on it.
    wearOs || f.wearOs ->
        tr(
            "Wear OS watch: works through the Heartbeat app installed on it, no need to pick it here.",
            "Montre Wear OS : passe par l'appli Heartbeat installée sur la montre, pas besoin de la choisir ici.",
        )

    hr == true -> tr("Already sharing its pulse: ready.", "Partage déjà son pouls : prêt.")
    // A family's own instruction is used only when it is non-empty; otherwise the generic prompt
    // applies.
    f.how.isNotEmpty() -> f.how
    else ->
        tr("Turn on pulse sharing on this device if it offers it.", "Active le partage du pouls sur cet appareil s'il le propose.")
}

/**
 * Order: non-watches first, then what shares its pulse, then known
 * families, then what is near, then by name.
 */
fun sortFound(l: Collection<Found>): List<Found> = l.sortedWith(
    compareBy<Found>(
        // Watches go last: they are reached through the app on them.
        { it.wearOs },
        { it.hr != true },
        { familyOf(it.name) == Family.OTHER },
        { !it.near },
        { it.name.lowercase() },
    ),
)
