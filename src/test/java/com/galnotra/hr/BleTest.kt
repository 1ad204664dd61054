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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

private const val ADDR = "00:11:22:33:44:55"

/** A sensor with the heart-rate service and a battery, as Robolectric's shadows play it. */
private class Sensor(vararg extra: Int) {
    val app: Application = RuntimeEnvironment.getApplication()
    val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(ADDR)
    lateinit var gatt: BluetoothGatt
    val services = listOf(0x180D to 0x2A37, 0x180F to 0x2A19, *extra.map { 0xFEEA to it }.toTypedArray())
        .map { (s, c) ->
            BluetoothGattService(BleHr.uuid(s), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(BleHr.uuid(c), 0x1E, 0x11).apply {
                    addDescriptor(BluetoothGattDescriptor(BleHr.uuid(0x2902), 0x11))
                })
            }
        }
    val callback get() = shadowOf(gatt).gattCallback
    fun char(c: Int) = services.flatMap { it.characteristics }.first { it.uuid == BleHr.uuid(c) }

    init {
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
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(BleHr::class.java, started).create().startCommand(0, 1).get()
        gatt = shadowOf(device).bluetoothGatts.last()
        services.forEach { shadowOf(gatt).addDiscoverableService(it) }
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        ShadowLooper.idleMainLooper()
        return service
    }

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
        assertEquals(SrcState("HRM", true, true, 72, Hub.state(Src.BLE).atMs, 80, "Receiving the pulse."), Hub.state(Src.BLE))
        s.notify(0x04, 0x48)
        assertEquals("No skin contact: tighten the sensor.", Hub.state(Src.BLE).note)

        val connects = shadowOf(s.device).bluetoothGatts.size
        shadowOf(s.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        ShadowLooper.idleMainLooper(BlePolicy.delay(1) - 1, TimeUnit.MILLISECONDS)
        assertEquals(connects, shadowOf(s.device).bluetoothGatts.size)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(connects + 1, shadowOf(s.device).bluetoothGatts.size)

        BleHr.choose(s.app, null, null)
        assertEquals(BleHr::class.java.name, shadowOf(s.app).nextStoppedService.component!!.className)
    }
}
