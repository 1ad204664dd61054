/*
 * Runs a foreground service that keeps one Bluetooth LE link to the sensor address saved in
 * preferences, subscribes to its heart rate notifications and passes each pulse and status change
 * to the Hub. update() decides whether to connect, stay paused or stop. open(), lost() and drop()
 * form a reconnect loop driven by main-thread runnables and the fails counter. The GATT callback
 * moves the link through connect, service discovery and subscription, each step guarded by a
 * timeout. Once subscribed, checkSilence() polls every few seconds: it detects a mute link and,
 * when the 0xFEEA order characteristic exists, asks the watch for measures through DaFit commands.
 */
package com.galnotra.hr

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.UUID

/**
 * Foreground service that reads a Bluetooth LE heart rate sensor (Heart Rate
 * service 0x180D) and reports its pulse and state to the [Hub].
 */
class BleHr : Service() {
	/**
	 * Every runnable here is posted on this handler, and connectGatt is given it too, so GATT
	 * callbacks and timers all run on the main thread and share the fields below without locking.
	 */
	private val main = Handler(Looper.getMainLooper())
	/**
	 * Address of the sensor being connected; close() clears it, and open() then does nothing.
	 */
	private var addr: String? = null
	/**
	 * Current link; old() compares callbacks against it by identity, so drop() nulling it makes
	 * any late callback from a closed link ignored.
	 */
	private var gatt: BluetoothGatt? = null
	/**
	 * The 0xFEE2 characteristic of service 0xFEEA, found after subscribing; null on sensors
	 * without it, which turns off command writes and uses slower silence polling.
	 */
	private var order: BluetoothGattCharacteristic? = null
	/**
	 * Time of the last parsed packet, also set at subscription so the 45 s silence window starts
	 * then.
	 */
	private var packetAt = 0L
	private var reportedAt = 0L
	private var askedAt = 0L
	/**
	 * Requests sent since the last pulse; even counts send a workout start, odd ones a single
	 * measure.
	 */
	private var asks = 0
	private var battery: Int? = null
	/**
	 * Consecutive failures; BlePolicy turns it into the autoConnect choice and the retry delay,
	 * and each parsed packet resets it to 0.
	 */
	private var fails = 0
	/**
	 * True while a reconnect is scheduled, so update() does not start a second attempt over it.
	 */
	private var waiting = false
	private var guardWhy = ""
	private val connect = Runnable { open() }
	// Fires when a connection step takes too long, with the reason set by arm().
	private val guard = Runnable { lost(guardWhy) }
	private val silence = Runnable { checkSilence() }
	private val readBattery = Runnable { askBattery() }

	/**
	 * Time of the last packet carrying a pulse; reset to 0 at subscription, so DaFit.due sees no
	 * value yet.
	 */
	private var valueAt = 0L
	private var linked = false
	/**
	 * When false, keepMeasuring() sends no requests; changed by the "auto" extra of tryOrder.
	 */
	private var auto = true

	// Writes the given hex bytes, framed as a command, to the order characteristic.
	private val tryOrder = object : BroadcastReceiver() {
		override fun onReceive(c: Context, i: Intent) {
			// A missing "auto" extra keeps the current setting, and a missing "hex" extra changes
			// only that setting.
			auto = i.getBooleanExtra("auto", auto)
			val hex = i.getStringExtra("hex") ?: return
			// Each pair of hex digits becomes one byte; "0102" gives 01 02, framed as FE EA 10 06
			// 01 02, where 06 is the 4 header bytes plus 2 payload bytes.
			val bytes = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
			val g = gatt
			val o = order
			val wrote = if (g != null && o != null)
				write(g, o, byteArrayOf(0xFE.toByte(), 0xEA.toByte(), 0x10,
					(4 + bytes.size).toByte()) + bytes)
			else false
			Log.i(TAG, "try $hex: $wrote")
		}
	}

	private val radio = object : BroadcastReceiver() {
		override fun onReceive(c: Context, i: Intent) {
			when (i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
				// Radio back on: reconnect to the chosen sensor.
				BluetoothAdapter.STATE_ON -> main.postDelayed({
					// The delay runs after the radio event, so the check drops it if this instance
					// was destroyed meanwhile.
					if (self == this@BleHr) update()
				}, 1_000)
				BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
					// Closing on TURNING_OFF as well releases the link before the adapter is gone.
					close()
					say(RADIO_OFF)
				}
			}
		}
	}

	override fun onCreate() {
		super.onCreate()
		getSystemService(NotificationManager::class.java).createNotificationChannel(
			NotificationChannel("ble", tr("Heart rate sensor", "Capteur cardio"),
				NotificationManager.IMPORTANCE_LOW))
		// startForeground can be refused; the service then stops before registering the receiver
		// or setting self, which onDestroy relies on to skip unregistering.
		try {
			val n = note(tr("Sensor paused", "Capteur en pause"))
			if (Build.VERSION.SDK_INT >= 29)
				startForeground(NOTE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
			else
				startForeground(NOTE, n)
		} catch (e: Exception) {
			Log.w(TAG, "ble foreground refused: ${e.message}")
			stopSelf()
			return
		}
		registerReceiver(radio, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
		// Orders come from outside the app, so this receiver is exported.
		registerReceiver(tryOrder, IntentFilter("com.galnotra.hr.TRY"), RECEIVER_EXPORTED)
		self = this
	}

	override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
		// An instance that failed in onCreate never becomes self and does nothing here;
		// START_STICKY asks the system to restart the service after a kill.
		if (self == this) update()
		return START_STICKY
	}

	override fun onBind(i: Intent?): IBinder? = null

	override fun onDestroy() {
		close()
		// The receiver is registered only on the path that sets self, so it is unregistered only
		// then.
		if (self == this) {
			self = null
			unregisterReceiver(radio)
			unregisterReceiver(tryOrder)
		}
		// Clears pending reconnects, timers and delayed closes, including the 300 ms one posted by
		// drop().
		main.removeCallbacksAndMessages(null)
		super.onDestroy()
	}

	private fun note(text: String): Notification {
		val open = Intent(this, MainActivity::class.java)
		val to = PendingIntent.getActivity(this, 1, open,
			PendingIntent.FLAG_IMMUTABLE)
		return Notification.Builder(this, "ble")
			.setSmallIcon(R.drawable.ic_stat_heart)
			.setContentTitle("Heartbeat").setContentText(text)
			.setContentIntent(to).setOngoing(true).build()
	}

	/**
	 * Called whenever settings, permissions or the radio change; it is idempotent while the same
	 * sensor is connected or waiting to reconnect.
	 */
	private fun update() {
		val sensor = sensor(this)
		if (sensor == null || !allowed(this)) {
			close()
			// No sensor chosen clears the status; a sensor without permission explains why.
			status = if (sensor == null) ""
				else tr("Allow Bluetooth to read the sensor.", "Autorise le Bluetooth pour lire le capteur.")
			report()
			stopSelf()
			return
		}
		if (off()) {
			// A workout is still running on the watch: reconnect so it can be stopped.
			if (owed() && !linked) {
				// Connects only to stop the watch workout; drop() then sends the stop and
				// owe(false) clears the debt, after which update() pauses normally.
				if (gatt == null && !waiting) { addr = sensor; fails = 0; open() }
			} else {
				val paused = Hub.mode(this) == Mode.TICWATCH
				close()
				say(if (paused) tr("Paused: only the TicWatch is used.", "En pause : seule la TicWatch est utilisée.") else tr("Paused.", "En pause."))
			}
			return
		}
		// Same sensor already linked or scheduled: nothing to restart.
		if (addr == sensor && (gatt != null || waiting)) return
		close(); addr = sensor; fails = 0; battery = null; open()
	}

	private fun off() = Hub.mode(this) == Mode.TICWATCH || !Hub.wanted(this)

	private fun open() {
		val a = addr ?: return
		// Cancels any previous link and timers first, so at most one connection attempt exists.
		drop()
		val adapter = getSystemService(BluetoothManager::class.java)?.adapter
		if (adapter == null || !adapter.isEnabled) {
			addr = null
			say(RADIO_OFF)
			return
		}
		try {
			val background = BlePolicy.background(fails)
			if (fails == 0) say(tr("Connecting…", "Connexion…"))
			val radio = adapter.getRemoteDevice(a)
			// With background true, Android's autoConnect waits for the device with no time limit,
			// hence the 3-minute guard instead of 35 s.
			gatt = radio.connectGatt(this, background, callback,
				BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, main)
			if (gatt == null) lost(tr("Bluetooth busy, retrying.", "Bluetooth occupé, je réessaie."))
			else arm(if (background) BlePolicy.BACKGROUND_MS else BlePolicy.DIRECT_MS, ABSENT)
		} catch (e: Exception) {
			Log.w(TAG, "ble connect", e)
			lost(tr("Bluetooth unavailable, retrying.", "Bluetooth indisponible, je réessaie."))
		}
	}

	private fun arm(ms: Long, why: String) {
		// Only one guard is pending at a time; arming replaces the timeout and the reason it will
		// report.
		main.removeCallbacks(guard); guardWhy = why; main.postDelayed(guard, ms)
	}

	/** Drops the link and schedules a reconnection, after [wait] or the policy's delay. */
	private fun lost(why: String, wait: Long? = null) {
		// drop() resets waiting to false, so it is set true again below, after the reconnect is
		// posted.
		drop()
		fails++
		say(why)
		// A given wait bypasses the policy, as for devices without a heart rate service, which
		// retry every 60 s.
		val next = wait ?: BlePolicy.delay(fails)
		Log.i(TAG, "ble lost, fail #$fails, retry in ${next}ms: $why")
		waiting = true
		main.postDelayed(connect, next)
	}

	private fun drop() {
		// Cancels every scheduled step, so no timer from the old link can act on the next one.
		for (r in listOf(connect, guard, silence, readBattery)) main.removeCallbacks(r)
		val g = gatt
		gatt = null
		val o = order
		order = null
		askedAt = 0L
		asks = 0
		// Stop the workout on the watch before closing the link.
		if (linked && g != null && o != null && owed()) {
			linked = false
			waiting = false
			if (write(g, o, DaFit.workout(false))) owe(false)
			// The close is delayed 300 ms so the stop command can go out before the link is torn
			// down.
			main.postDelayed({
				try { g.disconnect(); g.close() }
				catch (e: Exception) { Log.w(TAG, "ble close: ${e.message}") }
			}, 300)
			return
		}
		linked = false; waiting = false
		try { g?.disconnect(); g?.close() } catch (e: Exception) {
			Log.w(TAG, "ble close: ${e.message}")
		}
	}

	private fun close() {
		drop()
		addr = null
	}

	@Suppress("DEPRECATION")
	private fun listen(g: BluetoothGatt, d: BluetoothGattDescriptor): Boolean =
		if (Build.VERSION.SDK_INT >= 33) {
			// From API 33 writeDescriptor returns a status code; older versions take the value
			// from the descriptor and return a boolean.
			g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS
		} else {
			d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
			g.writeDescriptor(d)
		}

	@Suppress("DEPRECATION")
	private fun write(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray): Boolean =
		try {
			if (Build.VERSION.SDK_INT >= 33) {
				// Writes without response, so no write callback follows; success means only that
				// the stack accepted the write.
				g.writeCharacteristic(c, v, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == BluetoothStatusCodes.SUCCESS
			} else {
				c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
				c.value = v
				g.writeCharacteristic(c)
			}
		} catch (e: Exception) {
			Log.w(TAG, "ble write: ${e.message}")
			false
		}

	/** Whether a workout was started on the watch and still has to be stopped. */
	private fun owed() = prefs(this).getBoolean("workout", false)

	private fun owe(v: Boolean) {
		// Kept in preferences so the debt survives the service being killed and restarted.
		prefs(this).edit().putBoolean("workout", v).apply()
	}

	private val callback = object : BluetoothGattCallback() {
		/** Callbacks from a previous link are ignored. */
		private fun old(g: BluetoothGatt) = g !== gatt

		override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
			if (old(g)) return
			Log.i(TAG, "ble state=$state status=$status")
			if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				linked = true
				say(tr("Connected, waiting for the pulse…", "Connecté, j'attends le pouls…"))
				arm(BlePolicy.SETUP_MS, MUTE_SETUP)
				// Connected: a 20 s guard covers discovery and subscription until
				// onDescriptorWrite cancels it.
				if (!g.discoverServices()) lost(MUTE_SETUP)
			} else if (state == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
				// Any error status counts as a loss even when the state says connected; the
				// message depends on whether the link had come up.
				lost(if (linked) tr("Link lost, reconnecting.", "Liaison coupée, je me reconnecte.") else ABSENT)
			}
		}

		override fun onServiceChanged(g: BluetoothGatt) {
			if (!old(g)) g.discoverServices()
		}

		override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
			if (old(g)) return
			if (status != BluetoothGatt.GATT_SUCCESS) { lost(MUTE_SETUP); return }
			// Standard Heart Rate service 0x180D, measurement 0x2A37 and its client configuration
			// descriptor 0x2902.
			val svc = g.getService(uuid(0x180D))
			val heart = svc?.getCharacteristic(uuid(0x2A37))
			val client = heart?.getDescriptor(uuid(0x2902))
			if (heart == null || client == null) {
				lost(tr("This device doesn't share its pulse. ", "Cet appareil ne partage pas son pouls. ") + hint(), BlePolicy.NO_SERVICE_MS)
				return
			}
			// Enables local delivery; the sensor starts sending only after the descriptor write
			// below.
			g.setCharacteristicNotification(heart, true)
			if (listen(g, client))
				// A long 60 s guard since the descriptor write may wait for the user to accept
				// pairing.
				arm(BlePolicy.BONDING_MS, tr(
					"The sensor may be waiting for you: accept the pairing request.",
					"Le capteur attend peut-être ton accord : accepte l'association."))
			else lost(MUTE_SETUP)
		}

		private fun char(c: BluetoothGattCharacteristic) =
			"${c.uuid}/${Integer.toHexString(c.properties)}"

		private fun byte(b: Byte) = String.format("%02x", b)

		override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
			if (old(g)) return
			Log.i(TAG, "ble subscribed status=$status")
			// The subscription to 0xFEE3 is secondary; setup follows the heart rate one.
			if (d.characteristic.uuid == uuid(0xFEE3)) return
			if (status != BluetoothGatt.GATT_SUCCESS) {
				// Authentication and encryption errors mean the sensor requires pairing; other
				// errors retry with a plain message.
				lost(if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
					status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
					tr("The sensor asks to be paired: accept it.", "Le capteur demande une association : accepte-la.")
				else tr("The sensor refused the request, retrying.", "Le capteur a refusé l'abonnement, je réessaie."))
				return
			}
			main.removeCallbacks(guard)
			main.removeCallbacks(silence)
			packetAt = SystemClock.elapsedRealtime()
			order = g.getService(uuid(0xFEEA))?.getCharacteristic(uuid(0xFEE2))
			valueAt = 0L
			val wire = g.getService(uuid(0xFEEA))?.getCharacteristic(uuid(0xFEE3))
			if (wire != null) {
				g.setCharacteristicNotification(wire, true)
				wire.getDescriptor(uuid(0x2902))?.let { listen(g, it) }
			}
			// Settings may have switched to paused while connecting; the link is dropped right
			// after subscribing.
			if (off()) { close(); say(tr("Paused.", "En pause.")); return }
			main.postDelayed(silence, if (order != null) DaFit.FIRST_MS else 5_000L)
			// Without the order characteristic the battery is read at once; with it, 8 s later.
			if (order == null) askBattery() else main.postDelayed(readBattery, 8_000L)
		}

		override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
			if (!old(g) && c.uuid == uuid(0x2A37)) onValue(value)
		}

		// Before Android 13 the value comes through the deprecated callback.
		@Suppress("DEPRECATION")
		override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
			// On API 33 and later the other overload delivers the value, so this check keeps a
			// value from being handled twice.
			if (Build.VERSION.SDK_INT < 33 && !old(g) && c.uuid == uuid(0x2A37))
				c.value?.let { onValue(it) }
		}

		override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
			if (!old(g) && status == BluetoothGatt.GATT_SUCCESS) onRead(c, value)
		}

		@Suppress("DEPRECATION")
		override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
			if (Build.VERSION.SDK_INT < 33 && !old(g) && status == BluetoothGatt.GATT_SUCCESS)
				c.value?.let { onRead(c, it) }
		}
	}

	private fun onRead(c: BluetoothGattCharacteristic, value: ByteArray) {
		// Only the battery level 0x2A19 is handled; other reads are ignored.
		if (c.uuid == uuid(0x2A19)) { battery = parseBattery(value); report() }
	}

	private fun askBattery() {
		val g = gatt ?: return
		// Missing battery service: no read and no rescheduling for this link.
		val c = g.getService(uuid(0x180F))?.getCharacteristic(uuid(0x2A19)) ?: return
		g.readCharacteristic(c)
		// Rereads the battery every 10 minutes while the link lasts; drop() cancels it.
		main.postDelayed(readBattery, BATTERY_MS)
	}

	private fun checkSilence() {
		val deaf = SystemClock.elapsedRealtime() - packetAt
		// Example: a packet at 100 s keeps the link alive until 145 s; a check at 146 s with no
		// packet since calls lost().
		if (deaf < BlePolicy.SILENT_MS) {
			keepMeasuring()
			report()
			main.postDelayed(silence, if (order != null) DaFit.CHECK_MS else 5_000L)
			return
		}
		lost(tr("Connected but silent. ", "Connecté mais muet. ") + hint())
	}

	/** Asks the watch for a measure when one is due, alternating workout and single requests. */
	private fun keepMeasuring() {
		val g = gatt ?: return
		val o = order ?: return
		val now = SystemClock.elapsedRealtime()
		if (auto && DaFit.due(now, valueAt, askedAt)) {
			// asks 0 sends a workout start, 1 a single measure, 2 a workout again; any pulse
			// resets asks to 0.
			val single = asks % 2 != 0
			val sent = write(g, o, if (single) DaFit.single() else DaFit.workout(true))
			if (sent) {
				askedAt = now; asks++
				if (!single) owe(true)
			}
			Log.i(TAG, "ble ${if (single) "single measure" else "workout"} asked: $sent")
		}
	}

	private fun hint(): String {
		val family = familyOf(sensorName(this))
		return hintFor(family, null, family.wearOs)
	}

	private fun onValue(value: ByteArray) {
		// Unparsable packets are ignored and do not count as a sign of life.
		val r = parseMeasure(value) ?: return
		val now = SystemClock.elapsedRealtime()
		packetAt = now  // something arrived: the link is alive
		// Any packet resets failures, so the next loss starts the retry policy from its first
		// step.
		fails = 0
		val pulse = r.bpm
		if (pulse == null) {
			say(when (r.contact) {
				false -> tr("No skin contact: tighten the sensor.", "Pas de contact avec la peau : resserre le capteur.")
				else -> tr("The sensor is looking for your pulse…", "Le capteur cherche ton pouls…")
			})
			return
		}
		lastAt = now; lastBpm = pulse; valueAt = now; asks = 0
		say(tr("Receiving the pulse.", "Reçoit le pouls."))
		// At most one offer and one report per second.
		if (now - offeredAt >= 1000) { offeredAt = now; Hub.offer(this, Src.BLE, pulse) }
		if (now - reportedAt >= 1000) report()
	}

	private fun say(text: String) {
		// Repeated texts change nothing, which avoids rebuilding the notification on every packet.
		if (text == status) return
		status = text
		report()
		// A non-self instance only updates the status, without touching the notification.
		if (self == this) getSystemService(NotificationManager::class.java).notify(NOTE, note(text))
	}

	private fun report() {
		reportedAt = SystemClock.elapsedRealtime()
		// A pulse counts only while linked and received within FRESH_MS; otherwise 0 is reported.
		val had = linked && fresh()
		Hub.report(this, Src.BLE, SrcState(sensorName(this) ?: "",
			linked, had, if (had) lastBpm else 0, lastAt,
			battery, status))
	}

	companion object {
		private const val TAG = "LilithHR"
		private const val NOTE = 7
		private const val FRESH_MS = 15_000L
		private const val BATTERY_MS = 10 * 60_000L

		/**
		 * Read from other threads, hence volatile; written only from this file.
		 */
		@Volatile var lastBpm = 0
			private set
		@Volatile private var lastAt = 0L
		@Volatile var status = ""
			private set

		/**
		 * The live service instance, set only after a successful onCreate; read and written on the
		 * main thread.
		 */
		private var self: BleHr? = null

		fun sensor(context: Context) = prefs(context).getString("addr", null)

		fun sensorName(context: Context) = prefs(context).getString("name", null)

		fun choose(context: Context, addr: String?, name: String?) {
			// Saving a new sensor clears the old pulse and status before reconnecting.
			prefs(context).edit().putString("addr", addr).putString("name", name).apply()
			lastAt = 0L; lastBpm = 0
			status = ""
			if (addr == null) {
				context.stopService(Intent(context, BleHr::class.java))
				// Stopping the service does not report by itself, so an empty state is sent here.
				Hub.report(context, Src.BLE, SrcState("", false, false, 0, 0L, null, ""))
			} else refresh(context)
		}

		/** Updates the running service, or starts it when a sensor is chosen and allowed. */
		fun refresh(context: Context) {
			val app = context.applicationContext
			// Posting to the main thread keeps access to self on the thread that sets it.
			Handler(Looper.getMainLooper()).post {
				val s = self
				if (s != null) {
					s.update()
					return@post
				}
				if (sensor(app) == null || !allowed(app)) return@post
				try {
					app.startForegroundService(Intent(app, BleHr::class.java))
				} catch (e: Exception) {
					Log.w(TAG, "ble service start refused: ${e.message}")
					// Starting a foreground service from the background can be refused; the reason
					// is stored and reported since no service runs to do it.
					status = tr(
						"Android blocks background reading: open the app once.",
						"Android bloque la lecture en arrière-plan : ouvre l'appli une fois.")
					Hub.report(app, Src.BLE, SrcState(sensorName(app) ?: "",
						false, false, 0, lastAt, null, status))
				}
			}
		}

		/**
		 * lastAt 0 means no pulse yet; otherwise a pulse stays fresh for 15 s.
		 */
		fun fresh() = lastAt != 0L &&
			SystemClock.elapsedRealtime() - lastAt < FRESH_MS

		/**
		 * API 31 introduced the Bluetooth scan and connect permissions; earlier versions need fine
		 * location for LE.
		 */
		fun needed() = if (Build.VERSION.SDK_INT >= 31)
			arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
		else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

		fun allowed(c: Context) = needed().all {
			c.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
		}

		private fun prefs(c: Context) =
			c.getSharedPreferences("ble", Context.MODE_PRIVATE)

		private var offeredAt = 0L

		/**
		 * Expands a 16-bit Bluetooth id on the base UUID, e.g. 0x180D gives
		 * 0000180d-0000-1000-8000-00805f9b34fb.
		 */
		fun uuid(id: Int): UUID = UUID.fromString(
			"%08x-0000-1000-8000-00805f9b34fb".format(id))

		/**
		 * Getters call tr on every read rather than storing one string.
		 */
		private val RADIO_OFF: String
			get() = tr("Bluetooth is off: turn it back on.", "Bluetooth éteint : rallume-le.")
		private val ABSENT: String
			get() = tr("Sensor not found: bring it closer and check that it shares its pulse.",
				"Capteur introuvable : rapproche-le et vérifie qu'il partage son pouls.")
		private val MUTE_SETUP: String
			get() = tr("The sensor isn't answering, retrying.",
				"Le capteur ne répond pas, je réessaie.")
	}
}
