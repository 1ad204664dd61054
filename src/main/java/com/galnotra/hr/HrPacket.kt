/*
 * Decodes raw heart-rate notification and battery-read payloads into plain values, and returns
 * null for short packets and implausible readings.
 */
package com.galnotra.hr

// Decoding of a heart-rate notification and a battery-level read, taking the bytes
// exactly as the device handed them over.

/**
 * A Heart Rate Measurement notification (0x2A37). Flags byte, bit0: 0 = uint8 value,
 * 1 = uint16 little-endian.
 *
 * When the strap reports no skin contact, the BPM is dropped, not zeroed.
 */
fun parseMeasure(d: ByteArray): HrMeasure? {
    if (d.size < 2) return null
    val flags = d[0].toInt()
    val u16 = flags and 1 != 0
    // Bit 2 is the sensor contact support: when it is set, bit 1 says whether there is contact;
    // when it is clear, the strap does not report contact at all.
    val contact = if (flags and 4 != 0) (flags and 2 != 0) else null
    // Masking with 0xFF reads the signed byte as 0..255. For example, flags 0x06 with byte 0x48
    // gives v = 72, contact true and bpm 72.
    val v = if (!u16) d[1].toInt() and 0xFF
    else {
        // A uint16 value needs a third byte, so a two-byte packet with bit 0 set yields null
        // rather than a half-read value.
        if (d.size < 3) return null
        (d[1].toInt() and 0xFF) or ((d[2].toInt() and 0xFF) shl 8)
    }
    // physiological sanity; 0 / garbage become no reading
    val bpm = if (contact != false && v in 30..250) v else null
    return HrMeasure(bpm, contact)
}

/** The BPM of a notification only. Thin wrapper over [parseMeasure]. */
fun parseHr(d: ByteArray): Int? = parseMeasure(d)?.bpm

/** Battery level from a 0x2A19 read: first byte, 0..100. A mangled read is no display over a wrong one. */
fun parseBattery(d: ByteArray): Int? = d.firstOrNull()?.toInt()?.and(0xFF)?.takeIf { it <= 100 }
