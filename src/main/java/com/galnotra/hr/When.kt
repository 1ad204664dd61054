/*
 * Enumerates three modes, SL, APP_OPEN and ALWAYS, carrying no data.
 */
package com.galnotra.hr

enum class When { SL, APP_OPEN, ALWAYS }
