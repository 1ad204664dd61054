/*
 * Turns heart-rate input from two sources into published values: raw sensor packets run through a
 * TFLite model, and a reading from the chip. Both entry points queue their work on one
 * single-thread executor, so they run one at a time. The raw path can publish only after onRaw has
 * built the model and stored its callback. Each source records when it last produced a value, and
 * the other source uses that time to judge whether it has gone silent for BACKUP_MS.
 */
package com.galnotra.hr

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import org.tensorflow.lite.Interpreter

// Chemin principal : données brutes passées au modèle Belief.
// Secours : valeur de la puce si le brut tarde ou en mouvement.

object Pulse {

    private const val BACKUP_MS = 10_000L
    private val exec = Executors.newSingleThreadExecutor()
    private var belief: Belief? = null
    private var publish: (Float, String) -> Unit = { _, _ -> }
    private var moving = false
    private var rawAt = -BACKUP_MS // horodatages elapsedRealtime ; valeur de départ : aucun signal encore reçu
    private var chipAt = -BACKUP_MS
    private var netMs = 0.0

    // Valeur de la puce : publiée en mouvement ou si le brut tarde.
    fun onChip(v: Float, out: (Float, String) -> Unit) = exec.execute {
        // Values at or below 50 are dropped without touching chipAt.
        if (v <= 50f) return@execute
        chipAt = SystemClock.elapsedRealtime()
        // The starting rawAt makes this true until raw data arrives: a chip value at 5000 ms gives
        // 5000 + 10000, which is at least 10000.
        if (moving || chipAt - rawAt >= BACKUP_MS) out(v, "puce")
    }

    // Données brutes : lecture du paquet, puis passage échantillon par échantillon dans le modèle.
    fun onRaw(ctx: Context, data: ByteArray, out: (Float, String) -> Unit) = exec.execute {
        try {
            publish = out
            val b = belief ?: create(ctx.applicationContext).also { belief = it }
            // Big-endian layout: a motion byte, a start time as a long, a count n as a short, 2n
            // PPG floats, then 3·(n/2) accel shorts in hundredths.
            val buf = ByteBuffer.wrap(data)
            moving = buf.get().toInt() == 1
            val tStart = buf.getLong()
            val n = buf.getShort().toInt()
            val ppg = FloatArray(2 * n) { buf.getFloat() }
            val accel = FloatArray(3 * (n / 2)) { buf.getShort() / 100f }
            netMs = 0.0
            val t0 = System.nanoTime()
            for (i in 0 until n) {
                // Samples are 1/64 s apart in nanoseconds, so i = 64 gives tStart + 1e9.
                val t = tStart + i * 1_000_000_000L / 64
                // Accel runs at half the rate, with one triple per even index below 2·(n/2), fed
                // before the PPG sample at that index.
                if (i % 2 == 0 && i / 2 < n / 2) b.onAccel(t, accel[3 * (i / 2)], accel[3 * (i / 2) + 1], accel[3 * (i / 2) + 2])
                b.onPpg(t, ppg[2 * i], ppg[2 * i + 1])
            }
            val hr = b.info
            val dt = (System.nanoTime() - t0) / 1_000_000
            Log.i("LilithHR", "raw packet ${data.size}B moving=$moving belief $hr cpu=${dt}ms net=${netMs.toInt()}ms")
        } catch (e: Exception) {
            // A short packet or a model error drops only this packet, and the executor keeps
            // running.
            Log.w("LilithHR", "raw packet failed", e)
        }
    }

    private fun create(ctx: Context): Belief {
        val model = ctx.assets.open("belief.tflite").use { it.readBytes() }
        val bb = direct(model.size).put(model).apply { rewind() }
        val tfl = Interpreter(bb, Interpreter.Options().setNumThreads(1))
        // L'ordre des deux entrées dépend de l'export : on repère celle de rang 4.
        val h0First = (0..1).first { tfl.getInputTensor(it).shape().size == 4 }
        val h0 = direct(7 * 128 * 4); val h1 = direct(20 * 64 * 4); val out = direct(64 * 4)
        // A failing parse aborts create and leaves belief null, so the next packet retries.
        val prior = ctx.assets.open("belief_prior.csv").bufferedReader().readLines()
            .filter { it.isNotBlank() }.map { row -> row.split(",").map { it.toFloat() }.toFloatArray() }.toTypedArray()
        return Belief({ x, bpmPrior ->
            val t0 = System.nanoTime()
            h0.rewind(); h1.rewind(); out.rewind()
            h0.asFloatBuffer().put(x); h1.asFloatBuffer().put(bpmPrior)
            val inputs = if (h0First == 0) arrayOf(h0, h1) else arrayOf(h1, h0)
            tfl.runForMultipleInputsOutputs(inputs, mapOf(0 to out))
            netMs += (System.nanoTime() - t0) / 1e6
            out.rewind(); val r = FloatArray(64); out.asFloatBuffer().get(r); r
        }, prior, { f, _ ->
            rawAt = SystemClock.elapsedRealtime()
            // Publishes when still, or while moving once the chip has been silent for BACKUP_MS.
            if (!moving || rawAt - chipAt >= BACKUP_MS) publish(f, "brut")
        })
    }

    private fun direct(n: Int) = ByteBuffer.allocateDirect(n).order(ByteOrder.nativeOrder())
}
