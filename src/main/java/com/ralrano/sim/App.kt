package com.ralrano.sim

import android.app.Application
import com.ralrano.sim.sim.SimRuntime

/** Boots the simulation once per process. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // SimRuntime gets the Application context before start is called.
        SimRuntime.init(this)
        SimRuntime.start()
    }
}
