/*
 * Holds the BLE recovery timeouts and picks the wait before each reconnect from the failure count.
 */
package com.galnotra.hr

// Политика восстановления BLE-связи: таймауты и лестница задержек
// между попытками переподключения.
object BlePolicy {
    const val SILENT_MS = 45_000L
    const val SETUP_MS = 20_000L
    const val NO_SERVICE_MS = 60_000L
    const val DIRECT_MS = 35_000L
    const val BONDING_MS = 60_000L
    const val BACKGROUND_MS = 180_000L
    private val DELAYS = longArrayOf(1_000, 2_000, 5_000, 10_000, 30_000, 60_000)

    // задержка растёт с числом неудач и упирается в последнюю ступень
    fun delay(fails: Int) =
        DELAYS[(fails - 1).coerceIn(0, DELAYS.size - 1)]

    // фоновая попытка — через раз, при нечётном числе неудач
    fun background(fails: Int) = fails % 2 == 1
}
