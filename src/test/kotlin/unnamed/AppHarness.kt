package unnamed

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import net.dxmax.app.MainActivity
import net.dxmax.app.services.ApexVpnService
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** A test of the app: each starts from the state the app has before its first start. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetApp() = AppHarness.reset()

    @After
    fun finishApp() = AppHarness.finish()
}

/** Starts the app as Android does under Robolectric, and plays the Dart side and the core. */
object AppHarness {
    const val OPTIONS =
        """{"enable":true,"stack":"system","ipv4Address":"172.19.0.1/30","ipv6Address":"fdfe:dcba:9876::1/126","mtu":1500}"""

    val app: Application get() = RuntimeEnvironment.getApplication()

    val prefs get() = app.getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)

    /** Objects outlive a test in one JVM: put back what the app holds between starts. */
    fun reset() {
        ShadowVpnService.setPrepareResult(null)
        VpnPlugin.stopMonitoring()
        GlobalState.idleTask?.cancel()
        GlobalState.idleTask = null
        VpnEngineManager.apply {
            uiEngine = null
            serviceEngine = null
            restoreRequested = false
            revokeCount = 0
            vpnState.setState(VpnState.STOP)
        }
        VpnPlugin.apply {
            tunnelService = null
            vpnOptions = null
            serviceBound = false
            notificationParams = null
            lastNotificationKey = null
            lastUnderlyingNetworkNames = null
            networkCallbackRegistered = false
        }
        ApexVpnService.instance = null
        CoreBridge.apply {
            tunRunning = false
            uploadTotal = 0
            downloadTotal = 0
            selectedProxyName = null
            underlyingNetworks = null
        }
    }

    /** Robolectric drops what is queued on the main looper after a test: let it run first. */
    fun finish() {
        VpnPlugin.stopMonitoring()
        settle()
    }

    fun launchUi(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** The UI is up, should_run is set and the vpn channel gets `start` with [options]: the tunnel runs. */
    fun startTunnel(options: String = OPTIONS): TunnelService {
        if (VpnEngineManager.uiEngine == null) launchUi()
        prefs.edit().putBoolean("should_run", true).commit()
        dart(ui(), "start", mapOf("data" to options))
        settle { CoreBridge.tunRunning && GlobalState.runState.value == RunState.START }
        return VpnPlugin.tunnelService!!
    }

    /** Plays the Dart side of the control channel: it answers `start` and `stop` on the `vpn` channel. */
    fun dartFollowsControlChannel(messenger: BinaryMessenger) = messenger.setDartHandler("vpn_channel") { call, _ ->
        dart(messenger, call.method, if (call.method == "start") mapOf("data" to OPTIONS) else null)
    }

    /** The ConnectivityManager VpnPlugin took on first use (an earlier test's application). */
    fun pluginConnectivityManager(): ConnectivityManager {
        val field = VpnPlugin::class.java.getDeclaredField("connectivityManager\$delegate")
        field.isAccessible = true
        return (field.get(VpnPlugin) as Lazy<*>).value as ConnectivityManager
    }

    fun capabilities(transport: Int, vararg capabilities: Int): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also { caps ->
            shadowOf(caps).addTransportType(transport)
            capabilities.forEach { shadowOf(caps).addCapability(it) }
        }

    fun ui(): BinaryMessenger = VpnEngineManager.uiEngine!!.dartExecutor

    /** Plays Dart: sends [method] on [channel] to the native handler and returns its answer. */
    fun dart(messenger: BinaryMessenger, method: String, args: Any? = null, channel: String = "vpn"): Reply =
        Reply().also { if (!messenger.sendFromDart(channel, method, args, it)) fail("no native handler on $channel") }

    /** Method names native code invoked towards Dart on [channel]. */
    fun sentToDart(messenger: BinaryMessenger, channel: String) =
        messenger.sentToDart.filter { it.first == channel }.map { it.second.method }

    /** Runs the main looper and the core's queue until [done] holds. */
    fun settle(done: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            CoreBridge.executor.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > deadline) fail("the app did not settle")
            Thread.sleep(10)
        }
    }

    class Reply : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            error = errorCode
        }

        override fun notImplemented() {
            notImplemented = true
        }
    }
}
