/*
 * Builds six-byte command packets from a fixed four-byte header, an order code and a value, and
 * decides when a one-off reading may be requested again.
 */
package com.galnotra.hr

// Пакеты протокола DaFit: запуск и остановка тренировки, разовый замер
object DaFit {
    const val FIRST_MS = 4000L
    const val CHECK_MS = 2000L
    private const val QUIET_MS = 8000L
    private const val AGAIN_MS = 25000L

    private fun packet(order: Int, value: Int) =
        byteArrayOf(0xFE.toByte(), 0xEA.toByte(), 0x10, 6,
                    order.toByte(), value.toByte())

    /**
     * Stop sends value 0xFF, the byte -1.
     */
    fun workout(start: Boolean) = packet(0x68, if (start) 0 else 0xFF)
    fun single() = packet(0x6D, 0)

    // true, если значение давно не приходило и повторный запрос уже можно слать
    fun due(now: Long, valueAt: Long, askedAt: Long) =
        (valueAt == 0L || now - valueAt >= QUIET_MS) &&
            (askedAt == 0L || now - askedAt >= AGAIN_MS)
}
