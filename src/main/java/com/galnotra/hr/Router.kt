/*
 * Chooses the route for each bpm value, trying a direct URL first with the worker as fallback, and
 * keeps the status text of the last attempt. The direct route is skipped while off, without an
 * address, after a 404, or during backoff, and set clears the last two on any change. The send
 * calls run outside the lock, and result discards a code whose address has changed in the
 * meantime.
 */
package com.galnotra.hr

import kotlin.math.min

// État du pont et route active ; horloge et envois sont injectés.
class Router(private val now: () -> Long,
             private val direct: (url: String, bpm: Int) -> Int,
             private val worker: (bpm: Int) -> Int) {
    @Volatile var on = false
        private set
    @Volatile var addr: String? = null
        private set
    private var gone = false
    /**
     * Counts direct failures other than 404, and a 2xx resets it.
     */
    private var fails = 0
    private var retryAt = 0L
    /**
     * Held as a lambda, so its text is built again each time status is read.
     */
    private var said: () -> String = { tr("Nothing sent yet", "Rien envoyé pour l'instant") }
    private val last: String get() = said()

    // Tout changement d'adresse ou d'activation remet les reprises à zéro.
    @Synchronized fun set(on: Boolean, addr: String?) {
        if (addr != this.addr || on != this.on) { gone = false; fails = 0; retryAt = 0 }
        this.on = on; this.addr = addr
    }

    @Synchronized private fun target(): String? =
        addr?.takeIf { on && !gone && now() >= retryAt }

    @Synchronized private fun result(url: String, code: Int) {
        if (url != addr) return // l'adresse a changé pendant l'envoi : résultat périmé
        when (code) {
            in 200..299 -> fails = 0
            404 -> gone = true
            else -> { fails++; retryAt = now() + pause(fails) }
        }
    }

    // 404 : objet retiré ou téléportation. Panne simple : 15→30→…≤5 min.
    fun deliver(bpm: Int): String {
        target()?.let { url ->
            val c = try { direct(url, bpm) } catch (e: Exception) { -1 }
            result(url, c)
            // Any non-2xx direct result falls through to the worker.
            if (c in 200..299)
                return done({ tr("Sent directly to Second Life", "Envoyé directement à Second Life") }, "direct ($c)")
        }
        val code = try { worker(bpm) } catch (e: Exception) { -1 }
        return if (code in 200..299)
            done({ tr("Sent through the Heartbeat server", "Envoyé par le serveur Heartbeat") }, "worker ($code)")
        else done({
            when {
                code < 0 -> tr("Can't send: no network or server unreachable", "Envoi impossible : pas de réseau ou serveur injoignable")
                code == 404 -> tr("Your SL item is not worn right now", "Ton objet SL n'est pas porté en ce moment")
                else -> tr("The server refused it ($code)", "Le serveur a refusé l'envoi ($code)")
            }
        }, "failed ($code)")
    }

    @Synchronized private fun done(text: () -> String, log: String): String { said = text; return log }
    @Synchronized fun status(): String = when {
        !on -> last
        addr == null -> tr("$last. Direct route: object address unknown", "$last. Voie directe : adresse de l'objet inconnue")
        gone -> tr("$last. Direct route: address expired (object removed or teleport)", "$last. Voie directe : adresse périmée (objet retiré ou téléport)")
        // Seconds round up, so 1 ms left shows as 1 s.
        now() < retryAt -> tr("$last. Direct route: retrying in ${(retryAt - now() + 999) / 1000} s", "$last. Voie directe : nouvel essai dans ${(retryAt - now() + 999) / 1000} s")
        else -> last
    }

    // Voies candidates pour le prochain envoi.
    fun routes() = listOfNotNull(if (target() != null) "direct" else null, tr("server", "serveur"))

    companion object {
        // One failure gives 15 s, two give 30 s and five give 240 s; six or more shift to 480 s,
        // which is capped at 300 s.
        fun pause(fails: Int) = min(15_000L shl (fails - 1).coerceIn(0, 5), 300_000L)
    }
}
