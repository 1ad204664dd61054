package com.galnotra.hr

/** Which heart-rate source to use. */
enum class Mode { AUTO, TICWATCH, BLE }
