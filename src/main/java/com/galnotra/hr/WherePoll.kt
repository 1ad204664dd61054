/*
 * Records timed worn answers and decides when to poll again; synchronized methods keep the
 * timestamps consistent.
 */
package com.galnotra.hr

class WherePoll {
    private var askedAt = 0L
    private var lostAt = 0L
    @Volatile var worn: Boolean? = null; private set
    @Synchronized fun reset() { worn = null }
    /**
     * lostAt is set only when false follows true or unknown, so repeated false answers keep the
     * first loss time.
     */
    @Synchronized fun answer(now: Long, w: Boolean) { if (!w && worn != false) lostAt = now; worn = w; askedAt = now }
    // Unknown state always polls; when worn, poll once delivery is missing or stale;
    // when not worn, poll if visible, recently lost, or the last ask is old enough.
    @Synchronized fun due(now: Long, visible: Boolean, deliveredAt: Long): Boolean = when (worn) {
        null -> true
        true -> deliveredAt == 0L || now - deliveredAt > 90_000
        else -> visible || now - lostAt < 600_000 || now - askedAt >= 295_000
    }
}
