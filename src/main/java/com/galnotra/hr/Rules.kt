package com.galnotra.hr

/**
 * Les règles de décision, en fonctions PURES : sources d'un cycle d'envoi et
 * message de diagnostic. Aucune lecture d'état global — tout ce qu'elles savent,
 * on le leur donne.
 */
object Rules {

    const val SILENT_MS = 15_000L
    const val HOLD_MS = 45_000L
    /** On ne bascule QUE si l'autre source dure depuis ce temps (évite le yo-yo). */
    const val SETTLE_MS = 20_000L
    const val SEND_MS = 3_000L

    fun choose(mode: Mode, now: Long, active: Src?, tic: Feed, ble: Feed): Src? = when (mode) {
        Mode.TICWATCH -> if (tic.held(now)) Src.TICWATCH else null
        Mode.BLE -> if (ble.held(now)) Src.BLE else null
        else -> when {
            tic.fresh(now) && ble.fresh(now) ->
                // Les deux émettent : on tient la montre, et on ne part sur le BLE
                // qu'au bout de SETTLE_MS continus (jamais au premier battement).
                if (active == Src.TICWATCH) {
                    if (now - ble.since >= SETTLE_MS) Src.BLE else Src.TICWATCH
                } else Src.BLE
            ble.fresh(now) -> Src.BLE
            tic.fresh(now) -> Src.TICWATCH
            // Personne n'émet : on NE COUPE PAS pour autant. Une seconde de silence
            // garde la source en cours. On n'abandonne que si personne ne peut parler.
            active == Src.TICWATCH && tic.held(now) -> active
            active == Src.BLE && ble.held(now) -> active
            else -> listOf(Src.TICWATCH to tic, Src.BLE to ble)
                .filter { it.second.held(now) }.maxByOrNull { it.second.at }?.first
        }
    }

    /** Pourquoi on mesure, ou non (null = pause). Une seule réponse pour tous. */
    fun reason(w: When, live: Boolean, visible: Boolean): String? = when {
        live -> ""
        w == When.ALWAYS -> "always"
        w == When.APP_OPEN && visible -> "app"
        else -> null
    }

    /** Faut-il envoyer cette raison maintenant, sachant la dernière déclarée ?
     *  Changement immédiat ; sinon rappel court (écran ouvert) ou long (fond). */
    fun mustSend(reason: String?, sent: String?, sentAt: Long?, now: Long): Boolean =
        sentAt == null || reason != sent ||
            (reason != null && now - sentAt >= if (reason == "app") 240_000L else 480_000L)

    /** Où l'on en est, du côté de la montre. */
    enum class Link { UNKNOWN, NO_WEAR, NO_NODE, NO_APP, OK }

    /** Tout ce qu'il faut savoir pour dire un diagnostic — comme données, sans état. */
    data class Facts(
        val mode: Mode,
        val whenMode: When,
        val live: Boolean,
        val netOk: Boolean,
        val visible: Boolean,
        val active: Src?,
        val link: Link,
        val watch: WatchStatus?,
        val bleName: String?,
        val bleNote: String,
        val blePresent: Boolean
    )

    /**
     * La phrase à montrer : ce qui bloque, ou le prochain geste. Pure : ne regarde
     * rien d'autre que les faits qu'on lui donne, parle en français ou en anglais.
     */
    fun diagnosis(f: Facts): String {
        if (f.active != null) return when {
            !f.netOk -> tr(
                "Your pulse is being read, but there is no internet, so it can't reach SL. Check Wi-Fi or mobile data.",
                "Ton pouls est lu, mais il n'y a pas d'internet : il ne peut pas partir vers SL. Vérifie le Wi-Fi ou les données mobiles.")
            !f.live -> tr(
                "Your pulse is being read. It isn't sent to SL because no plate is worn: wear your plate and sending starts by itself within a minute.",
                "Ton pouls est lu. Il ne part pas dans SL car aucune plaque n'est portée : porte ta plaque, l'envoi démarrera tout seul en une minute.")
            else -> tr("All good: your pulse is going to SL (source: ${(if (f.active == Src.BLE) f.bleName else null) ?: f.active.label}).", "Tout va bien : ton pouls part vers SL (source : ${(if (f.active == Src.BLE) f.bleName else null) ?: f.active.label}).")
        }
        if (reason(f.whenMode, f.live, f.visible) == null) return if (!f.netOk)
            tr("No internet: can't tell whether you wear a plate in SL. Check Wi-Fi or mobile data.", "Pas d'internet : impossible de savoir si tu portes une plaque dans SL. Vérifie le Wi-Fi ou les données mobiles.")
            else tr("Paused: no plate is worn in SL. Wear your plate, or choose to measure while the app is open.", "En pause : aucune plaque n'est portée dans SL. Porte ta plaque, ou choisis de mesurer quand l'appli est ouverte.")
        val ble = f.mode == Mode.BLE || (f.mode == Mode.AUTO && f.bleName != null &&
            (f.blePresent || f.link != Link.OK))
        if (ble) return when {
            f.bleName == null ->
                tr("No Bluetooth sensor chosen: pick one, or switch to Auto to use the TicWatch.", "Aucun capteur Bluetooth choisi : choisis-en un, ou passe en automatique pour utiliser la TicWatch.")
            f.bleNote.isNotBlank() ->
                tr(f.bleName + ": " + f.bleNote + ".", f.bleName + " : " + f.bleNote + ".")
            else -> tr(f.bleName + " isn't answering: turn it on and bring it close to the phone.", f.bleName + " ne répond pas : mets-le en marche et approche-le du téléphone.")
        }
        return when {
            f.link == Link.UNKNOWN -> tr("Looking for your watch…", "Je cherche ta montre…")
            f.link == Link.NO_WEAR -> tr("The watch link is unavailable: check that the watch's companion app (Wear OS) is installed on this phone.", "Le lien avec la montre est indisponible : vérifie que l'appli de la montre (Wear OS) est installée sur ce téléphone.")
            f.link == Link.NO_NODE -> tr("Can't reach your TicWatch: turn it on, bring it close and check that Bluetooth is on on both devices.", "Ta TicWatch n'est pas jointe : allume-la, approche-la et vérifie que le Bluetooth est actif des deux côtés.")
            f.link == Link.NO_APP -> tr("Your watch is connected, but Heartbeat isn't answering there: install it, or open it once on the watch.", "Ta montre est connectée, mais Heartbeat n'y répond pas : installe-la ou ouvre-la une fois sur la montre.")
            f.watch == null -> tr("Your watch is connected, waiting for its answer…", "Ta montre est connectée, j'attends sa réponse…")
            !f.watch.permission -> tr("The watch isn't allowed to read your pulse: open Heartbeat on the watch and allow access to the sensors.", "La montre n'a pas le droit de lire ton pouls : ouvre Heartbeat sur la montre et accepte l'accès aux capteurs.")
            !f.watch.auto -> tr("Auto mode is off on the watch: turn it back on here or on the watch.", "Le mode Auto est éteint sur la montre : rallume-le ici ou sur la montre.")
            f.watch.worn == false -> tr("The watch can't feel your skin: tighten the strap a little, above the wrist bone.", "La montre ne sent pas ta peau : serre un peu le bracelet, au-dessus de l'os du poignet.")
            !f.watch.measuring -> tr("Request sent, the watch is about to start measuring…", "La demande est envoyée, la montre va commencer à mesurer…")
            else -> tr("The watch is looking for your pulse: keep your arm still, it can take 30 seconds.", "La montre cherche ton pouls : garde le bras immobile, ça peut prendre 30 secondes.")
        }
    }

}
