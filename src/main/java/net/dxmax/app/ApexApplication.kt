/*
 * Stores the application in AppContextHolder when the process starts, so code without a Context of
 * its own can read it back through getAppContext.
 */
package net.dxmax.app

import android.app.Application
import android.content.Context
import unnamed.AppContextHolder

class ApexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContextHolder.set(this)
    }

    companion object {
        @JvmStatic
        fun getAppContext(): Context = AppContextHolder.get()
    }
}
