package unnamed

import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Process-wide tunnel state shared by VpnPlugin, the engines and the services. */
object GlobalState {
    // 空闲多久后销毁后台引擎。
    private const val IDLE_DELAY_MS = 30_000L

    val lock = ReentrantLock()

    val runState get() = VpnEngineManager.vpnState.runState

    @Volatile
    var startPending = false

    @Volatile
    var startTime = 0L

    // 停止后等待销毁后台引擎的任务。
    @Volatile
    var idleTask: Job? = null

    /** After a stop: if the tunnel is still stopped after the delay, the headless engine goes. */
    fun scheduleIdleTask() {
        idleTask = CoroutineScope(Dispatchers.Main).launch {
            delay(IDLE_DELAY_MS)
            if (runState.value == RunState.STOP) {
                VpnEngineManager.destroyServiceEngine()
            }
            idleTask = null
        }
    }

    fun notifyStateChanged() {
        VpnEngineManager.requestTileListening()
    }

    /** The UI engine's channel plugin, the one that can show the consent dialog; null without UI. */
    fun currentActivityPlugin(): VpnChannelPlugin? =
        VpnEngineManager.uiEngine?.plugins?.get(VpnChannelPlugin::class.java) as VpnChannelPlugin?
}
