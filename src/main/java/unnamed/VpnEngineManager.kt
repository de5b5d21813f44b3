package unnamed

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.service.quicksettings.TileService

import com.google.gson.Gson

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import net.dxmax.app.models.VpnOptions
import net.dxmax.app.services.ApexTileService
import net.dxmax.app.tv.R

/**
 * Holds the UI and headless service Flutter engines and routes VPN start/stop
 * requests to whichever side can handle them.
 */
object VpnEngineManager {

    val vpnState = VpnStateMachine(0)

    val engineLock = ReentrantLock()

    var serviceEngine: FlutterEngine? = null

    var uiEngine: FlutterEngine? = null

    @Volatile
    var revokeCount: Long = 0

    @Volatile
    var startAttempts: Int = 0

    @Volatile
    var stopRequested: Boolean = false

    /** Set when the tunnel is started directly from the saved options while the UI is absent. */
    @Volatile
    var restoreRequested: Boolean = false

    /**
     * The UI engine's plugin is preferred; the service engine's is used only when no UI engine
     * exists.
     */
    val vpnPlugin: VpnPlugin? get() =
        (uiEngine ?: serviceEngine)?.plugins?.get(VpnPlugin::class.java) as VpnPlugin?

    /** Channel plugin of the UI engine if present, otherwise of the service engine. */
    val channelPlugin: VpnChannelPlugin? get() =
        (uiEngine ?: serviceEngine)?.plugins?.get(VpnChannelPlugin::class.java) as VpnChannelPlugin?

    /** Service plugin registered on the headless service engine only. */
    val servicePlugin: VpnServicePlugin? get() =
        serviceEngine?.plugins?.get(VpnServicePlugin::class.java) as VpnServicePlugin?

    /**
     * Called when the VPN permission was revoked. Hands the stop to the UI when
     * its engine is alive, otherwise stops the tunnel natively.
     */
    fun handleVpnRevoked() {
        // Only notify the user when the VPN was actually running.
        if (vpnState.state == VpnState.START && revokeCount > 0) {
            val ctx = AppContextHolder.get()
            VpnUtils.postNotification(
                ctx.getString(R.string.vpn_revoked_title),
                ctx.getString(R.string.vpn_revoked_body),
            )
        }
        if (uiEngine != null) {
            // The UI engine handles the stop over its channel, so its own state is kept in step.
            channelPlugin?.channel?.invokeMethod("stop", null)
        } else {
            VpnServicePlugin.instance.stopVpn()
        }
    }

    fun startVpn(): Boolean {
        // Only a stopped VPN can be started; START and PENDING both return false.
        if (vpnState.state != VpnState.STOP) return false
        // Without the UI, build the tunnel directly from the saved options.
        if (uiEngine == null) {
            val options = loadSavedVpnOptions()
            if (options != null) {
                AppContextHolder.get().getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
                    .edit().putBoolean("should_run", true).apply()
                // Set before startServiceEngine so the new engine sees restoreRequested and does
                // not also quick-start the tunnel from its Dart side.
                restoreRequested = true
                // PENDING makes any repeated startVpn call return false at the STOP check until
                // the state settles.
                vpnState.setState(VpnState.PENDING)
                if (servicePlugin == null) startServiceEngine()
                VpnServicePlugin.logMessage("原生直接建隧道(界面不在),用保存的隧道参数")
                VpnServicePlugin.startTunnel(options)
                return true
            }
        }
        // Otherwise let the Dart side start the VPN, booting the service engine if no channel is available.
        AppContextHolder.get().getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
            .edit().putBoolean("should_run", true).apply()
        vpnState.setState(VpnState.PENDING)
        engineLock.withLock {
            val plugin = channelPlugin
            if (plugin != null) {
                plugin.channel.invokeMethod("start", null)
                return true
            }
            startServiceEngine()
        }
        return true
    }

    fun stopVpn() {
        // Without the UI the native service stops the tunnel, even when it is still PENDING.
        if (uiEngine == null && (vpnState.state == VpnState.START || vpnState.state == VpnState.PENDING)) {
            VpnServicePlugin.instance.stopVpn()
            return
        }
        if (vpnState.state != VpnState.START && vpnState.state != VpnState.PENDING) return
        val plugin = channelPlugin
        // should_run is cleared here because no Dart side is present to record the stop.
        if (plugin == null) {
            // No engine can handle the stop: record the desired state directly.
            AppContextHolder.get().getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
                .edit().putBoolean("should_run", false).apply()
            vpnState.setState(VpnState.STOP)
            return
        }
        vpnState.setState(VpnState.PENDING)
        engineLock.withLock {
            plugin.channel.invokeMethod("stop", null)
        }
    }

    fun destroyServiceEngine() {
        engineLock.withLock {
            serviceEngine?.destroy()
            serviceEngine = null
        }
    }

    /**
     * Starts a headless engine on the "_service" Dart entrypoint. Returns true
     * only when the engine was asked to quick-start.
     */
    fun startServiceEngine(): Boolean {
        if (serviceEngine != null) return false
        destroyServiceEngine()
        return engineLock.withLock {
            // The lock is reentrant, so the same thread may take it again while it already holds
            // it.
            serviceEngine = FlutterEngine(AppContextHolder.get())
            serviceEngine?.plugins?.add(VpnServicePlugin.instance)
            serviceEngine?.plugins?.add(VpnPlugin)
            serviceEngine?.plugins?.add(VpnChannelPlugin())
            val entrypoint = DartExecutor.DartEntrypoint(
                FlutterLoaderProvider.get().flutterLoader.findAppBundlePath(), "_service"
            )
            // Quick-start only when neither the UI nor a saved-options restore will start the tunnel.
            val shouldQuickStart = uiEngine == null
                && !restoreRequested
                && loadSavedVpnOptions() == null
            // The "quick" argument is passed only when quick-starting; otherwise the entrypoint
            // gets no arguments.
            serviceEngine?.dartExecutor?.executeDartEntrypoint(
                entrypoint,
                if (shouldQuickStart) listOf("quick") else null
            )
            shouldQuickStart
        }
    }

    /**
     * Reads the saved VpnOptions. Returns null without VPN permission, without
     * saved options or when they are disabled. The IPv6 address is cleared unless
     * the active non-VPN network has a global IPv6 address and an IPv6 default route.
     */
    fun loadSavedVpnOptions(): VpnOptions? {
        val ctx = AppContextHolder.get()
        try {
            // prepare returns an intent while permission is still needed; a throw is also treated
            // as no permission.
            if (android.net.VpnService.prepare(ctx) != null) return null
        } catch (_: Throwable) {
            return null
        }
        val raw = ctx.getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
            .getString("last_vpn_options", null)
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        val opts: VpnOptions = try {
            Gson().fromJson(raw, VpnOptions::class.java)
        } catch (_: Throwable) {
            // This covers both malformed JSON and input that Gson parses to null.
            null
        } ?: return null
        if (!opts.enable) return null
        if (opts.ipv6Address.isNotEmpty()) {
            try {
                val connectivityManager = ctx.getSystemService(ConnectivityManager::class.java)
                if (connectivityManager != null) {
                    val active = connectivityManager.activeNetwork
                    val caps = active?.let { connectivityManager.getNetworkCapabilities(it) }
                    // A VPN as active network is skipped, because its own addresses and routes say
                    // nothing about the underlying link.
                    if (active != null && caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        // Only the active network is checked, as a one-element list.
                        val underlying = listOf(active)
                        for (network in underlying) {
                            val lp = connectivityManager.getLinkProperties(network) ?: continue
                            // Ignore link-local, loopback and unique local (fc00::/7) addresses.
                            val hasGoodIpv6Address = lp.linkAddresses.any {
                                val inet6 = (it.address as? java.net.Inet6Address)
                                    ?: return@any false
                                !inet6.isLinkLocalAddress
                                    && !inet6.isLoopbackAddress
                                    && (inet6.address[0].toInt() and 0xfe) != 0xfc
                            }
                            // Require an IPv6 default (::/0) route.
                            val hasGlobalDefaultV6 = lp.routes.any {
                                // An IPv6 destination with prefix length 0 is the ::/0 default
                                // route.
                                it.destination.address is java.net.Inet6Address
                                    && it.destination.prefixLength == 0
                            }
                            if (hasGoodIpv6Address && hasGlobalDefaultV6) {
                                return opts
                            }
                        }
                    }
                }
            } catch (_: Throwable) {
            }
            // Reached when no usable IPv6 network is found or a lookup throws. Only the returned
            // copy drops the address; the saved JSON keeps it.
            return opts.copy(ipv6Address = "")
        }
        return opts
    }

    /** Asks the system to bind the quick settings tile so it refreshes; failures are ignored. */
    fun requestTileListening() {
        try {
            val ctx = AppContextHolder.get()
            TileService.requestListeningState(
                ctx,
                ComponentName(ctx, ApexTileService::class.java),
            )
        } catch (_: Throwable) {
        }
    }

}
