/*
 * Loads Lang with the application context once when the process starts.
 */
package com.galnotra.hr

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Lang.load(this)
    }
}
