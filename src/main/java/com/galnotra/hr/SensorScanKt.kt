/*
 * Helpers that SensorScan uses to map a name to a Family, choose the localized hint for a found
 * device, and order rows for display. sortFound relies on false sorting before true, so each key
 * moves rows where it is true further down.
 */
@file:JvmName("SensorScanKt")

package com.galnotra.hr

private const val STRAP_FR = "Porte-le bien contre la peau : il s'allume tout seul."
private const val STRAP_EN = "Wear it snug against your skin: it turns on by itself."

/** The family whose pattern matches [name], or OTHER. */
fun familyOf(name: String?): Family =
    if (name.isNullOrBlank()) Family.OTHER else Family.entries.firstOrNull { it.matches(name) } ?: Family.OTHER

/**
 * Branch order matters: TICWATCH is tested before the general Wear OS case, and both come before
 * hr, so a watch that already shares its pulse still gets a watch hint.
 */
fun hintFor(f: Family, hr: Boolean?, wearOs: Boolean): String = when {
    // Goes through the app on the watch: not picked here.
    f == Family.TICWATCH ->
        tr(
            "Works through the Heartbeat app on the watch: no need to pick it here.",
            "Passe par l'appli Heartbeat de la montre : pas besoin de la choisir ici.",
        )

    // Any Wear OS watch goes through the app installed on it.
    wearOs || f.wearOs ->
        tr(
            "Wear OS watch: works through the Heartbeat app installed on it, no need to pick it here.",
            "Montre Wear OS : passe par l'appli Heartbeat installée sur la montre, pas besoin de la choisir ici.",
        )

    hr == true -> tr("Already sharing its pulse: ready.", "Partage déjà son pouls : prêt.")
    // A family's own instruction is used only when it is non-empty; otherwise the generic prompt
    // applies.
    f.how.isNotEmpty() -> f.how
    else ->
        tr("Turn on pulse sharing on this device if it offers it.", "Active le partage du pouls sur cet appareil s'il le propose.")
}

/**
 * Order: non-watches first, then what shares its pulse, then known
 * families, then what is near, then by name.
 */
fun sortFound(l: Collection<Found>): List<Found> = l.sortedWith(
    compareBy<Found>(
        // Watches go last: they are reached through the app on them.
        { it.wearOs },
        { it.hr != true },
        { familyOf(it.name) == Family.OTHER },
        { !it.near },
        { it.name.lowercase() },
    ),
)
