/*
 * Turns timestamped PPG and accelerometer samples into heart-rate estimates. onPpg and onAccel
 * feed two Line buffers that are resampled onto a shared 64 Hz clock starting at t0. Each time
 * both buffers pass `next`, step analyses the latest WIN samples, Net scores them and forward
 * updates each Track's posterior, and Gate decides whether the averaged value reaches onBpm. reset
 * clears all shared state when a sensor stalls or the streams drift apart.
 */
package com.galnotra.hr

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Байесовский фильтр пульса по двум трекам: сеть даёт правдоподобие
// на сетке из N значений пульса, prior — матрица перехода между ними.
class Belief(
    private val net: Net,
    private val prior: Array<FloatArray>,
    private val onBpm: (bpm: Float, std: Float) -> Unit,
) {

    /**
     * run receives FRAMES*2*R normalized spectrum values and TIME samples, and forward reads its
     * first N results as one likelihood per pulse bin.
     */
    fun interface Net { fun run(spec: FloatArray, time: FloatArray): FloatArray }

    // кольцевой буфер каналов, пересчитанных на сетку 64 Гц
    // линейной интерполяцией между соседними отсчётами
    private inner class Line(val v: Array<FloatArray>) {
        /**
         * Counts grid points written since t0; slot n % CAP keeps only the last CAP of them.
         */
        var n: Long = 0
        var tPrev = -1L
        val prev = FloatArray(v.size)
        fun add(time: Long, vals: FloatArray) {
            // Before t0 is set, only prev and tPrev advance. Grid point n lies at t0 + n*15625000
            // ns. For example, with tPrev=0, time=20 ms and a grid point at 15.625 ms, w=0.78125.
            if (t0 >= 0) while (t0 + n * 1_000_000_000L / 64 <= time) {
                val w = ((t0 + n * 1_000_000_000L / 64 - tPrev).toDouble() /
                    (time - tPrev)).toFloat()
                for (c in v.indices)
                    v[c][(n % CAP).toInt()] = prev[c] + (vals[c] - prev[c]) * w
                n++
            }
            tPrev = time
            // Copied, so prev does not alias the caller's array.
            vals.copyInto(prev)
        }
    }

    /**
     * Per-track frame history, posterior over N bins, and the last mean and std; std 99 exceeds
     * MAX_STD, so Gate rejects it.
     */
    private class Track {
        var bpm = 0.0
        val spec = ArrayDeque<FloatArray>()
        val state = DoubleArray(N) { 1.0 / N }
        var std = 99.0
    }

    // пропускает оценку, если треки согласны и разброс мал; резкий
    // скачок от прошлого значения принимается лишь с HOLD-й попытки
    class Gate {
        private var far = 0
        private var last = 0.0
        private var since = 0

        fun reset() {
            last = 0.0
            far = 0
            since = 0
        }

        /**
         * The allowed jump widens by 1 bpm for every offer since the last acceptance. For example,
         * with last=70 and since=1, v=90 is off by 20 > 13, so it is rejected until far reaches
         * 10.
         */
        fun offer(v: Double, diff: Double, std: Double): Boolean {
            since++
            if (diff > MAX_DIFF || std > MAX_STD) return false
            // last is 0 only after reset, so the first value that passes the spread checks is
            // taken without a jump check.
            val last = this.last
            if (last > 0.0 && abs(v - last) > since + JUMP && ++far < HOLD) return false
            this.last = v
            far = 0
            since = 0
            return true
        }
    }

    private val ppg = Line(Array(2) { FloatArray(CAP) })
    private val acc = Line(Array(3) { FloatArray(CAP) })
    private var t0 = -1L
    /**
     * Sample count at which the next step fires; the first step needs a full WIN window.
     */
    private var next = WIN.toLong()
    private val tracks = arrayOf(Track(), Track())
    private val gate = Gate()

    var info = ""
        private set

    fun onPpg(t: Long, c1: Float, c2: Float) = add(ppg, t, floatArrayOf(c1, c2))
    fun onAccel(t: Long, x: Float, y: Float, z: Float) = add(acc, t, floatArrayOf(x, y, z))

    private fun add(l: Line, t: Long, vals: FloatArray) {
        // датчик замолчал дольше GAP_NS — начинаем заново
        if (l.tPrev in 0..<t && t - l.tPrev > GAP_NS) reset()
        // Duplicate or out-of-order timestamps are dropped.
        if (t <= l.tPrev) return
        l.add(t, vals)
        // t0 is the later of the two latest timestamps, so both lines already have a prev to
        // interpolate from.
        if (t0 < 0 && ppg.tPrev >= 0 && acc.tPrev >= 0)
            t0 = maxOf(ppg.tPrev, acc.tPrev)
        // A lead of more than 768 samples, 12 s at 64 Hz, restarts everything.
        if (abs(ppg.n - acc.n) > 6 * STEP) { reset(); return }
        // Runs several steps if both streams arrived in a burst.
        while (minOf(ppg.n, acc.n) >= next) {
            step(next)
            next += STEP
        }
    }

    private fun reset() {
        t0 = -1L
        next = WIN.toLong()
        for (l in arrayOf(ppg, acc)) {
            l.n = 0
            l.tPrev = -1
        }
        for (track in tracks) {
            track.spec.clear()
            track.state.fill(1.0 / N)
        }
        gate.reset()
    }

    /**
     * The window ends just before index end. For example, end=640 and len=512 read slots 128..639.
     * It needs end >= len.
     */
    private fun cut(src: FloatArray, end: Long, len: Int): DoubleArray {
        val out = DoubleArray(len)
        for (k in out.indices) out[k] = src[((end - len + k) % CAP).toInt()].toDouble()
        return out
    }

    private fun step(end: Long) {
        // спектр акселерометра — среднее по трём осям
        val accSpec = FloatArray(R)
        for (ch in acc.v) {
            val s = spectrum(standard(band(cut(ch, end, WIN))))
            for (i in s.indices) accSpec[i] += s[i] / 3
        }
        val ppg1 = ppg.v.map { standard(band(cut(it, end, WIN))) }
        // Capped at 3840. A track's history first reaches FRAMES at end=512+6*128=1280, which
        // equals TIME, so tv always has enough samples.
        val tLen = minOf(end, 3L * TIME).toInt()
        val ppg2 = ppg.v.map {
            lfilter(WB, WA, detrend(cut(it, end, tLen)))
        }
        // трек 0 — второй канал PPG, трек 1 — среднее двух каналов
        for ((j, track) in tracks.withIndex()) {
            val pj = if (j == 0) ppg1[1] else
                DoubleArray(WIN) { (ppg1[0][it] + ppg1[1][it]) / 2 }
            val fpj = spectrum(pj)
            // кадр: чётные ячейки — спектр PPG, нечётные — акселерометра
            track.spec.addLast(FloatArray(2 * R) { if (it % 2 == 0) fpj[it / 2] else accSpec[it / 2] })
            // Up to 27 frames are kept; specInput normalizes over all of them but outputs only the
            // newest FRAMES.
            while (track.spec.size > 27) track.spec.removeFirst()
            if (track.spec.size >= FRAMES) {
                val time = standard(
                    if (j == 0) ppg2[1] else
                        DoubleArray(tLen) { (ppg2[0][it] + ppg2[1][it]) / 2 }
                )
                val sv = specInput(track.spec)
                // Takes the last TIME samples of the standardized series.
                val tv = FloatArray(TIME) { time[tLen - TIME + it].toFloat() }
                forward(track, net.run(sv, tv))
            }
        }
        // Both tracks gain one frame per step, so checking track 0 covers both.
        if (tracks[0].spec.size < FRAMES) return
        val a = tracks[0]
        val b = tracks[1]
        // The worse spread and the disagreement between tracks decide acceptance.
        val std = maxOf(a.std, b.std)
        val diff = abs(a.bpm - b.bpm)
        val fine = gate.offer((a.bpm + b.bpm) / 2, diff, std)
        // Produces a string such as "72/74 std=3.2 ok".
        info = "${a.bpm.toInt()}/${b.bpm.toInt()} std=${"%.1f".format(std)} " +
            if (fine) "ok" else "-"
        if (fine) onBpm(((a.bpm + b.bpm) / 2).toFloat(), std.toFloat())
    }

    // нормализация разом по всей истории, на вход — последние FRAMES кадров
    private fun specInput(h: ArrayDeque<FloatArray>): FloatArray {
        // Output index it picks frame it / 128 and bin it % 128.
        val count = (h.size * 2 * R).toDouble()
        var sum = 0.0
        for (row in h) for (v in row) sum += v
        val mu = sum / count
        var sq = 0.0
        for (row in h) for (v in row) {
            val d = v - mu
            sq += d * d
        }
        // 1e-10 keeps constant input from dividing by zero.
        val sd = sqrt(sq / count) + 1e-10
        return FloatArray(FRAMES * 2 * R) {
            ((h[h.size - FRAMES + it / (2 * R)][it % (2 * R)] - mu) / sd).toFloat()
        }
    }

    // шаг фильтра: предсказание через prior, умножение на правдоподобие
    // сети; сетка пульса — 30..210 уд/мин
    private fun forward(k: Track, p: FloatArray) {
        // prior[i][j] weights the move from bin j to bin i.
        val post = DoubleArray(N)
        for (i in 0 until N) {
            var s = 0.0
            for (j in 0 until N) s += prior[i][j] * k.state[j]
            post[i] = s * p[i]
        }
        val sum = post.sum()
        // The negated test also catches NaN and falls back to a uniform state.
        if (!(sum > 0.0)) {
            k.state.fill(1.0 / N)
            k.std = 99.0
            return
        }
        var mean = 0.0
        var sq = 0.0
        for (i in 0 until N) {
            k.state[i] = post[i] / sum
            // Bin i is 30 + 2.8125*i bpm, so bin 0 is 30 and bin 63 is 207.1875.
            val bpm = 30 + i * 180.0 / N
            mean += k.state[i] * bpm
            sq += k.state[i] * bpm * bpm
        }
        k.bpm = mean
        // Variance is E[x²] minus mean², clamped at 0 against rounding.
        k.std = sqrt(maxOf(0.0, sq - mean * mean))
    }

    companion object {
        const val FRAMES = 7
        const val N = 64
        const val R = 64
        /**
         * 80 s of samples at 64 Hz.
         */
        private const val CAP = 5120
        private const val GAP_NS = 1_500_000_000L
        private const val HIST = 60
        private const val HOLD = 10
        private const val JUMP = 12.0
        private const val MAX_DIFF = 8.0
        private const val MAX_STD = 9.0
        /**
         * At 64 Hz, STEP is 2 s, TIME is 20 s and WIN is 8 s.
         */
        private const val STEP = 128
        private const val TIME = 1280
        private const val WIN = 512

        /**
         * Numerator (SB) and denominator (SA, leading 1) of the filter that band applies after
         * detrending.
         */
        private val SB = doubleArrayOf(
            0.0006390282088877583, 0.0, -0.002556112835551033, 0.0, 0.0038341692533265495,
            0.0, -0.002556112835551033, 0.0, 0.0006390282088877583,
        )
        private val SA = doubleArrayOf(
            1.0, -7.023582349060891, 21.6592903292044, -38.31542884784557,
            42.53705327607948, -30.352521148251864, 13.595490384057094, -3.4951493618421283, 0.39484775452937587,
        )
        /**
         * Numerator and denominator of the filter applied to the time-domain series in step.
         */
        private val WB = doubleArrayOf(
            0.1338229151791239, 0.0, -0.5352916607164956, 0.0, 0.8029374910747433, 0.0,
            -0.5352916607164956, 0.0, 0.1338229151791239,
        )
        private val WA = doubleArrayOf(
            1.0, -3.493997587560598, 4.5762829778555245, -3.2076005480504994,
            2.026691660855217, -1.2085110577852847, 0.2718259573370232, 0.013408041121847599, 0.02190057644189417,
        )

        // пары строк cos/sin: окно из WIN отсчётов пересчитывается
        // в 200 точек, по которым берётся гармоника (row / 2 + 11) / 535
        private val M: Array<DoubleArray> by lazy {
            // The table index maps angle k*2π/102400, and 102400 = 200*WIN, so every shift below
            // lands on an exact entry.
            val cosTable = DoubleArray(102400) { cos(it * (2 * PI) / 102400) }
            val resample = Array(200) { i ->
                DoubleArray(WIN) { j ->
                    val shift = Math.floorMod(i * WIN - j * 200, 102400)
                    var sum = 1.0
                    var idx = 0
                    for (h in 1..100) {
                        idx += shift
                        if (idx >= 102400) idx -= 102400
                        sum += 2 * cosTable[idx]
                    }
                    sum / WIN
                }
            }
            // Folds resampling and projection into one 2R×WIN matrix, so spectrum is a single
            // matrix product. Rows 2k and 2k+1 share frequency index k+11.
            Array(2 * R) { row ->
                val w = (row / 2 + 11) * (2 * PI) / 535
                DoubleArray(WIN) { j ->
                    var sum = 0.0
                    for (k in 0 until 200) {
                        val phase = k * w
                        sum += resample[k][j] * (if (row % 2 == 0) cos(phase) else sin(phase))
                    }
                    sum
                }
            }
        }

        private fun band(x: DoubleArray) = lfilter(SB, SA, detrend(x))

        /**
         * Transposed direct-form IIR with zero initial state. It assumes a[0]=1 and that a has at
         * least b.size entries.
         */
        fun lfilter(b: DoubleArray, a: DoubleArray, x: DoubleArray): DoubleArray {
            val z = DoubleArray(b.size)
            val y = DoubleArray(x.size)
            for (i in x.indices) {
                val out = b[0] * x[i] + z[0]
                for (k in 1 until b.size) z[k - 1] = b[k] * x[i] + z[k] - a[k] * out
                y[i] = out
            }
            return y
        }

        /**
         * Subtracts the least-squares line; slope is cov/spread, with time centred on mid.
         */
        fun detrend(x: DoubleArray): DoubleArray {
            val n = x.size
            val mid = (n - 1) / 2.0
            val mean = x.average()
            var cov = 0.0
            var spread = 0.0
            for (i in 0 until n) {
                val dt = i - mid
                cov += (x[i] - mean) * dt
                spread += dt * dt
            }
            return DoubleArray(n) { x[it] - mean - cov / spread * (it - mid) }
        }

        fun standard(x: DoubleArray): DoubleArray {
            val mean = x.average()
            var sq = 0.0
            for (v in x) {
                val d = v - mean
                sq += d * d
            }
            val sd = sqrt(sq / x.size) + 1e-10
            return DoubleArray(x.size) { (x[it] - mean) / sd }
        }

        /**
         * Returns magnitudes at R frequencies from the first WIN values of y. The first call
         * builds M lazily.
         */
        fun spectrum(y: DoubleArray): FloatArray {
            val out = FloatArray(R)
            for (i in 0 until R) {
                val re = M[i * 2]
                val im = M[i * 2 + 1]
                var a = 0.0
                var b = 0.0
                for (j in 0 until WIN) {
                    a += re[j] * y[j]
                    b += im[j] * y[j]
                }
                out[i] = sqrt(a * a + b * b).toFloat()
            }
            return out
        }
    }
}
