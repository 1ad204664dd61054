/*
 * Coalesces offers so at most one task waits on the executor, running work with the newest value
 * seen when it starts.
 */
package com.galnotra.hr

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

// only the newest offered value is worked on; older ones still waiting are dropped.
class Latest<T : Any>(private val exec: Executor, private val work: (T) -> Unit) {
    private val next = AtomicReference<T?>(null)

    fun offer(v: T) {
        // e.g. a, b and c offered before the task runs: one task is queued and it works on c only.
        if (next.getAndSet(v) != null) return   // a task is already queued. it picks up this value.
        exec.execute {
            // not necessarily the one you offered. the newest one.
            val latest = next.getAndSet(null) ?: return@execute
            work(latest)
        }
    }
}
