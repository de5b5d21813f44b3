package unnamed

import android.content.Context

/** The application context, set by ApexApplication when the process starts. */
object AppContextHolder {
    private lateinit var context: Context

    fun set(context: Context) {
        this.context = context.applicationContext
    }

    fun get(): Context = context
}
