/*
 * Plays a Bluetooth heart-rate sensor through Robolectric's shadows and checks BleHr end to end.
 * Sensor grants the permissions, turns the adapter on and sets Mode.BLE with When.ALWAYS. Its
 * link() then chooses the device, runs the service Android was asked to start and reports a
 * connection. The tests then call the GATT callbacks directly and advance the main looper's clock
 * to check reading, reconnect timing, DaFit writes and the chooser dialog.
 */
package com.galnotra.hr

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The scan test expects this unnamed device to be listed as "Sensor 44:55", which is its last two
 * octets.
 */
private const val ADDR = "00:11:22:33:44:55"

/** A sensor with the heart-rate service and a battery, as Robolectric's shadows play it. */
private class Sensor(vararg extra: Int) {
    val app: Application = RuntimeEnvironment.getApplication()
    val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(ADDR)
    lateinit var gatt: BluetoothGatt
    /**
     * Always includes heart rate (0x180D/0x2A37) and battery (0x180F/0x2A19), plus one 0xFEEA
     * service per extra characteristic id. Each characteristic carries the standard 0x2902 client
     * configuration descriptor, which notifications are switched on through.
     */
    val services = listOf(0x180D to 0x2A37, 0x180F to 0x2A19, *extra.map { 0xFEEA to it }.toTypedArray())
        .map { (s, c) ->
            BluetoothGattService(BleHr.uuid(s), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(BleHr.uuid(c), 0x1E, 0x11).apply {
                    addDescriptor(BluetoothGattDescriptor(BleHr.uuid(0x2902), 0x11))
                })
            }
        }
    /**
     * Only usable after link() has set gatt; earlier, the lateinit read throws.
     */
    val callback get() = shadowOf(gatt).gattCallback
    /**
     * Throws when no service holds a characteristic with that id.
     */
    fun char(c: Int) = services.flatMap { it.characteristics }.first { it.uuid == BleHr.uuid(c) }

    init {
        // Grants permission and enables the adapter before choosing, so BleHr.allowed and the scan
        // both pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        Hub.setMode(app, Mode.BLE)
        Hub.setWhen(app, When.ALWAYS)
        // The clock starts near 0, where BleHr's once-a-second offer would wait.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
    }

    /** Chooses the sensor, runs the service Android is asked to start, connects and subscribes. */
    fun link(): BleHr {
        BleHr.choose(app, ADDR, "HRM")
        // Runs what choose posted, so the start request is recorded before it is read.
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedService
        // Robolectric only records started services, so the test builds the service itself from
        // the recorded intent and runs create and onStartCommand.
        val service = Robolectric.buildService(BleHr::class.java, started).create().startCommand(0, 1).get()
        // Takes the newest connectGatt result, which is the one the service just opened.
        gatt = shadowOf(device).bluetoothGatts.last()
        // Services must be discoverable before the connection is reported, so that discovery
        // started on connect finds them. Writes are set to succeed so DaFit's orders go out.
        services.forEach { shadowOf(gatt).addDiscoverableService(it) }
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        ShadowLooper.idleMainLooper()
        return service
    }

    /**
     * Delivers the given bytes as a notification on the heart-rate measurement characteristic.
     */
    fun notify(vararg b: Int) = callback.onCharacteristicChanged(gatt, char(0x2A37), b.map { it.toByte() }.toByteArray())
}

@RunWith(RobolectricTestRunner::class)
class BleReadTest {
    @Test fun aChosenSensorsPulseAndBatteryReachHubAndALostLinkComesBack() {
        val s = Sensor()
        s.link()
        s.notify(0x06, 0x48)
        s.callback.onCharacteristicRead(s.gatt, s.char(0x2A19), byteArrayOf(80), BluetoothGatt.GATT_SUCCESS)
        assertEquals(72, Hub.bpm())
        // Copies atMs from the live state, so the comparison checks every other field.
        assertEquals(SrcState("HRM", true, true, 72, Hub.state(Src.BLE).atMs, 80, "Receiving the pulse."), Hub.state(Src.BLE))
        s.notify(0x04, 0x48)
        assertEquals("No skin contact: tighten the sensor.", Hub.state(Src.BLE).note)

        val connects = shadowOf(s.device).bluetoothGatts.size
        shadowOf(s.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // The first reconnect waits BlePolicy.delay(1), which is 1 000 ms: one millisecond short
        // of that, no new connectGatt has happened, and exactly at it one more has.
        ShadowLooper.idleMainLooper(BlePolicy.delay(1) - 1, TimeUnit.MILLISECONDS)
        assertEquals(connects, shadowOf(s.device).bluetoothGatts.size)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(connects + 1, shadowOf(s.device).bluetoothGatts.size)

        BleHr.choose(s.app, null, null)
        // Choosing no sensor asks Android to stop BleHr.
        assertEquals(BleHr::class.java.name, shadowOf(s.app).nextStoppedService.component!!.className)
    }
}

@RunWith(RobolectricTestRunner::class)
class DaFitTest {
    @Test fun ordersFollowDaFitAndTryWritesTheFramedHex() {
        // Adds characteristic 0xFEE2 under a 0xFEEA service, which is where these DaFit writes
        // land.
        val s = Sensor(0xFEE2)
        s.link()
        val written = { shadowOf(s.gatt).latestWrittenBytes.toList() }
        ShadowLooper.idleMainLooper(DaFit.FIRST_MS, TimeUnit.MILLISECONDS)
        assertEquals(DaFit.workout(true).toList(), written())
        // Twenty-seven seconds after the workout order, the latest write is a single-reading
        // request.
        ShadowLooper.idleMainLooper(27, TimeUnit.SECONDS)
        assertEquals(DaFit.single().toList(), written())

        // The hex payload "0102" is written as 01 02 after the four bytes the assert expects ahead
        // of it.
        s.app.sendBroadcast(Intent("com.galnotra.hr.TRY").putExtra("hex", "0102"))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(0xFE, 0xEA, 0x10, 0x06, 0x01, 0x02).map { it.toByte() }, written())

        shadowOf(s.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // The workout(false) order is written during the disconnect callback itself, without
        // idling the looper.
        assertEquals(DaFit.workout(false).toList(), written())
    }
}

@RunWith(RobolectricTestRunner::class)
class SensorScanTest {
    @Test fun theScreenListsAPairedStrapAndAnAdvertisedSensorAndAPickStartsTheService() {
        val s = Sensor()
        // The bonded strap is never advertised, yet it still appears in the list below the
        // advertised sensor, with its own hint.
        val polar = s.adapter.getRemoteDevice("A0:9E:1A:00:00:01").also { shadowOf(it).setName("Polar H10") }
        shadowOf(s.adapter).setBondedDevices(setOf(polar))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Flags, then the 16-bit service list with 0x180D.
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 3, 3, 0x0D, 0x18))
        shadowOf(s.adapter.bluetoothLeScanner).addScanResult(ScanResult(s.device, record, -50, 0))
        // Permission is already granted, so Choose opens the dialog instead of asking.
        views(a.findViewById(R.id.scroll)).filterIsInstance<Button>().first { it.text == "Choose" }.performClick()
        ShadowLooper.idleMainLooper()
        val rows = views(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view).filterIsInstance<TextView>()
        // The advertised device with the heart-rate service is listed first as ready, and the
        // bonded Polar strap second with its wearing hint.
        assertEquals(listOf("Sensor 44:55\nAlready sharing its pulse: ready.",
            "Polar H10\nWear it snug against your skin: it turns on by itself."), rows.map { it.text.toString() })
        rows[0].performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Sensor 44:55", BleHr.sensorName(a))
        assertEquals(BleHr::class.java.name, shadowOf(s.app).nextStartedService.component!!.className)
    }

    /**
     * With the adapter off, start reports an empty list synchronously and sets problem.
     */
    @Test fun withBluetoothOffTheScanGivesItsProblemAndNothing() {
        val s = Sensor()
        shadowOf(s.adapter).setEnabled(false)
        val scan = SensorScan(s.app)
        var got: List<Found>? = null
        scan.start { got = it }
        assertEquals(emptyList<Found>(), got)
        assertEquals("Turn on Bluetooth first.", scan.problem)
    }
}
