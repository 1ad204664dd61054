/*
 * Describes the known device families, each with a display label, a Wear OS flag, a
 * case-insensitive name pattern and pairing instructions in English and French. A caller tests a
 * device name against an entry with matches and reads its setup text through how. Several patterns
 * can accept the same name, so when more than one entry fits, the caller's test order decides
 * which one wins.
 */
package com.galnotra.hr

enum class Family(
    val label: String,
    val wearOs: Boolean,
    re: String,
    private val en: String,
    private val fr: String,
) {
    TICWATCH("TicWatch", true, "^ticwatch", "", ""),
    /**
     * The optional space and digit class accept "Galaxy Watch4" and "Galaxy Watch 6", but not
     * "Galaxy Watch3", since 3 is outside [4-9].
     */
    WEAR_OS(
        "Wear OS", true,
        """^(pixel watch|galaxy watch ?([4-9]|ultra|fe)|oneplus watch)""",
        "", "",
    ),
    /**
     * This pattern has no ^ anchor, so it matches anywhere in the name. "Amazfit Helio Strap"
     * therefore fits both this entry and AMAZFIT.
     */
    HELIO(
        "Amazfit Helio", false, """helio""",
        "In Zepp: Device > Helio Strap > Health monitoring, turn on Heart Rate Push.",
        "Dans Zepp : Appareil > Helio Strap > Surveillance de la santé, active « Heart Rate Push ».",
    ),
    AMAZFIT(
        "Amazfit", false, """^(amazfit|zepp)""",
        "Turn on pulse sharing (Heart Rate Push) on the watch or in Zepp. Its name and place vary by model.",
        "Active le partage du pouls (« Heart Rate Push ») sur la montre ou dans Zepp. Le nom et la place changent selon le modèle.",
    ),
    GARMIN(
        "Garmin", false,
        """^(garmin|forerunner|f[eē]nix|venu|v[ií]vo|instinct|epix|enduro|tactix|marq)""",
        "On the watch: Health > Wrist Heart Rate > Broadcast Heart Rate, then START.",
        "Sur la montre : Santé > Cardio poignet > Diffuser la fréquence cardiaque, puis START.",
    ),
    /**
     * Any name this entry accepts, such as "Polar H10", also matches the broader POLAR pattern
     * below.
     */
    POLAR_STRAP(
        "Polar sensor", false, """^polar (h\d|oh1|verity|sense)""",
        "Wear it snug against your skin: it turns on by itself.",
        "Porte-le bien contre la peau : il s'allume tout seul.",
    ),
    POLAR(
        "Polar", false, """^polar""",
        "On the watch, quick menu before a workout: share heart rate with another device.",
        "Sur la montre, menu rapide avant l'entraînement : partage de la fréquence cardiaque avec un autre appareil.",
    ),
    COROS(
        "COROS", false, """^coros""",
        "On the watch: hold BACK, then Toolbox > Broadcast HR. One connection at a time: disconnect it from the COROS app first.",
        "Sur la montre : maintiens BACK, puis Boîte à outils > Broadcast HR. Une seule connexion à la fois : déconnecte-la d'abord de l'appli COROS.",
    ),
    XIAOMI(
        "Xiaomi / Redmi", false, """^(xiaomi|redmi|mi (smart )?band|mi watch)""",
        "On the band: Settings > Share HR > turn on. Not available on older models.",
        "Sur le bracelet : Réglages > Share HR (partage du pouls) > Activer. Absent des anciens modèles.",
    ),
    HUAWEI(
        "Huawei", false, """^huawei""",
        "On the watch: Settings > HR Data Broadcasts.",
        "Sur la montre : Réglages > HR Data Broadcasts (diffusion du pouls).",
    ),
    WHOOP(
        "WHOOP", false, """^whoop""",
        "In the WHOOP app, strap settings: turn on Heart Rate Broadcast.",
        "Dans l'appli WHOOP, réglages du bracelet : active « Heart Rate Broadcast ».",
    ),
    STRAP(
        "Strap or armband", false,
        """^(tickr|wahoo|hrm|coospo|h[68]\d\d|magene|igpsport|geonaute|moofit|cycplus|scosche|rhythm|808s|hw\d)""",
        "Wear it snug against your skin: it turns on by itself.",
        "Porte-le bien contre la peau : il s'allume tout seul.",
    ),
    /**
     * The empty negative lookahead fails at every position, so matches always returns false for
     * this entry.
     */
    OTHER("", false, """(?!)""", "", ""),
    ;

    /**
     * Passes both instruction texts to tr on each read, so the result is not cached.
     */
    val how get() = tr(en, fr)

    /**
     * Built once per entry from the constructor's pattern; with IGNORE_CASE, "GARMIN" and "garmin"
     * both fit.
     */
    private val regex = Regex(re, RegexOption.IGNORE_CASE)

    /**
     * Trims the name first, so a "^" anchor still works when the name has leading spaces. It then
     * searches for the pattern anywhere in the trimmed name, for example "  Forerunner 255"
     * matches GARMIN.
     */
    fun matches(name: String) = regex.containsMatchIn(name.trim())
}
