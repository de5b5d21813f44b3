/*
 * Connects the Flutter `vpn` channel to the Android tunnel. A `start` call first checks the
 * subscription flags stored in SharedPreferences; handleStart then gets VPN consent if needed, and
 * handleStartService binds the tunnel service, establishes the interface and passes fd, MTU, stack
 * and addresses to CoreBridge. A `stop` call goes through handleStop, which bumps stopGeneration,
 * clears should_run and tears down the core, the service and monitoring under GlobalState.lock.
 * While the tunnel runs, a connectivity callback keeps the per-network maps current, and
 * notifyNetworksChanged makes the top-scored network the underlying one and pushes its interface
 * names to the core and to Flutter. All network maps are guarded by synchronizing on
 * networkScores, and a once-per-second main-thread job refreshes the foreground notification.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dxmax.app.ApexApplication
import net.dxmax.app.models.StartForegroundParams
import net.dxmax.app.models.VpnOptions
import net.dxmax.app.services.ApexService
import net.dxmax.app.services.ApexVpnService
import net.dxmax.app.tv.R
import org.json.JSONObject

/**
 * VPN 插件：Flutter 侧 `vpn` MethodChannel 的入口，负责隧道服务的启停、
 * 前台通知刷新，以及 Android 底层网络状态监听。
 */
data object VpnPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    // 与 Flutter 侧通信的 MethodChannel。
    lateinit var flutterMethodChannel: MethodChannel

    // 当前绑定的隧道服务。
    var tunnelService: TunnelService? = null

    // 当前的 VPN 选项。
    var vpnOptions: VpnOptions? = null

    // 服务是否已绑定。
    var serviceBound = false

    // 插件的协程作用域。
    private val pluginScope = CoroutineScope(Dispatchers.Default)

    // 上一次推到前台通知的内容，同值不重复推。
    var notificationParams: StartForegroundParams? = null

    // 上一次通知里的节点名，变化时刷新全局状态。
    var lastNotificationKey: String? = null

    // 每秒刷新通知的协程。
    var notificationJob: Job? = null

    // ConnectivityManager 懒初始化。
    private val connectivityManager by lazy {
        // Computed once on first use and then reused by notifyNetworksChanged,
        // registerNetworkCallbacks and onDetachedFromEngine; the nullable cast is why every caller
        // goes through ?.
        ApexApplication.getAppContext().getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager?
    }

    /**
     * One shared connection object, passed to bindService for both ApexVpnService and ApexService
     * and to unbindService before a rebind in handleStartService.
     */
    val serviceConnection = TunnelServiceConnection()

    // connect/disconnect 代数：handleStart 时记下 stopGeneration 的当前值，handleStop 时递增。
    @Volatile
    var stopGeneration = 0

    /**
     * Holds the stopGeneration value seen by the latest handleStart. After a handleStop the two
     * values differ: start records 3, stop raises stopGeneration to 4. That marks the start as
     * older than the stop.
     */
    @Volatile
    var startGeneration = 0

    // 各底层网络的评分，见 [networkScore]。
    val networkScores = LinkedHashMap<Network, Int>()

    // 上一次推给 native 的底层网络接口名列表（逗号拼接），同值不重复推。
    @Volatile
    var lastUnderlyingNetworkNames: String? = null

    /**
     * Per-network capabilities. registerNetworkCallbacks clears it together with the scores,
     * revisions and link properties before each registration, so no entries survive from an
     * earlier registration.
     */
    val networkCapabilities = HashMap<Network, NetworkCapabilities>()

    // 网络的附加序号，非 0 时拼进网络标识。
    val networkRevisions = HashMap<Network, Int>()

    /**
     * Per-network link properties, cleared with the other maps on registration.
     * notifyNetworksChanged gets interface names by calling interfaceNamesOf with the
     * ConnectivityManager, not by reading this map.
     */
    val networkLinkProperties = HashMap<Network, LinkProperties>()

    // 当前活跃的底层网络列表（按评分排序），用于判断网络是否变化。
    var activeNetworks: List<Network> = emptyList()

    /**
     * The same instance is passed to registerNetworkCallback and unregisterNetworkCallback;
     * ConnectivityManager matches the unregistration by callback object.
     */
    val networkCallback = UnderlyingNetworkCallback()

    // 只监听非 VPN、可上网、不受限的网络。
    val networkRequest: NetworkRequest = NetworkRequest.Builder().apply {
        // NOT_VPN keeps VPN networks, including this app's own tunnel, out of the candidates, so
        // the tunnel can never be chosen as its own underlying network.
        addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        // FOREGROUND is only required on API 28 and above; older devices match on the other three
        // capabilities alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
        }
    }.build()

    // 网络回调当前是否已注册。
    @Volatile
    var networkCallbackRegistered = false

    /**
     * Non-null only while the screen on/off receiver is registered. startMonitoring sets it only
     * after registration succeeds, and stopMonitoring nulls it before unregistering.
     */
    var screenReceiver: ScreenStateReceiver? = null

    @Volatile
    var lastUpdateTime = 0L

    // 受支持的网络栈；未命中或未配置回退 gvisor。
    private val SUPPORTED_TUN_STACKS = setOf("gvisor", "system", "mixed", "mips")

    /**
     * SharedPreferences file holding should_run and the sub_blocked, no_profile and sub_expire_at
     * flags read by the start handler.
     */
    private const val PREF_NAME = "apex_vpn_state"
    private const val TAG = "ApexVpn"

    // 网络评分：已验证 > 不计流量 > 以太网 > Wi-Fi > 蜂窝 > 其他。
    fun networkScore(capabilities: NetworkCapabilities?): Int {
        // A missing capability set scores 0, below any real network, since every real network gets
        // at least 10 from the transport term.
        if (capabilities == null) {
            return 0
        }
        // Validation dominates the score. A validated metered cellular network gets 1000+20=1020,
        // which beats an unvalidated unmetered Wi-Fi network at 100+30=130.
        var score = if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 1000 else 0
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            score += 100
        }
        // Only the first matching transport counts, so a network reporting both Ethernet and Wi-Fi
        // gets 40, not 70.
        return score + when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 40
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 30
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 20
            else -> 10
        }
    }

    // 运行中时刷新前台通知（应用名 · 节点名，上下行速率）。
    suspend fun updateNotification() {
        // The counters are read on Dispatchers.IO before the lock is taken, so the lock is never
        // held across a suspension; under it runState cannot change between the START check and
        // the push.
        withContext(Dispatchers.IO) {
            TrafficMonitor.refresh()
        }
        GlobalState.lock.withLock {
            // Outside START nothing is pushed, so a stopped or pending tunnel leaves the
            // notification as it is.
            if (GlobalState.runState.value != RunState.START) {
                return
            }
            val nodeName = TrafficMonitor.currentProxyName
            val appName = ApexApplication.getAppContext().getString(R.string.app_name)
            // The title is "appName · nodeName" when a node is known and just the app name when it
            // is null or empty. The content line shows download speed first, then upload speed.
            val params = StartForegroundParams(
                if (!nodeName.isNullOrEmpty()) "$appName · $nodeName" else appName,
                "↓ ${TrafficMonitor.formatSpeed(TrafficMonitor.downloadSpeed)}/s   ↑ ${
                    TrafficMonitor.formatSpeed(TrafficMonitor.uploadSpeed)
                }/s"
            )
            // The service is only updated when the params differ (!=) from the last pushed value.
            // handleStop resets notificationParams to null, so the first refresh after a restart
            // always pushes.
            if (notificationParams != params) {
                notificationParams = params
                tunnelService?.updateForeground(params.title, params.content)
            }
            // Any change of node name, including to or from null, also fires a global state
            // notification so listeners see the new node.
            if (nodeName != lastNotificationKey) {
                lastNotificationKey = nodeName
                GlobalState.notifyStateChanged()
            }
        }
    }

    // 前端日志转发。
    fun logEvent(message: String) {
        Log.i(TAG, message)
        // Before onAttachedToEngine has created the channel, messages only reach logcat.
        if (!::flutterMethodChannel.isInitialized) return
        val channel = flutterMethodChannel
        // Flutter channel calls must run on the platform main thread, so the message is posted
        // there from whatever thread logged it.
        Handler(Looper.getMainLooper()).post { channel.invokeMethod("log", message) }
    }

    // 经 START_VPN action 拉起 VPN 服务。
    fun startVpnService() {
        // A failure to start the service is swallowed; handleStartService still goes on to
        // bindService or establish afterwards.
        try {
            val command = Intent(ApexApplication.getAppContext(), ApexVpnService::class.java)
                .setAction("net.dxmax.app.action.START_VPN")
            ApexApplication.getAppContext().startService(command)
        } catch (_: Exception) {
        }
    }

    /**
     * Flutter → Native MethodChannel 入口：
     * - `start`：建隧道（handleStart）。
     * - `stop`：停隧道（handleStop）。
     * - `setCoreIpv6`：切换 core 的 ipv6 开关。
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                // 准入判定：订阅被封 / 无订阅 / 套餐过期时不建隧道
                val sp = ApexApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                // An expiry of 0 means none is stored. Otherwise the tunnel is refused once the
                // wall clock passes it: with expireAt 1000, a time of 1001 blocks.
                val expireAt = sp.getLong("sub_expire_at", 0L)
                val blocked =
                    sp.getBoolean("sub_blocked", false) || sp.getBoolean("no_profile", false) ||
                            (expireAt > 0L && System.currentTimeMillis() > expireAt)
                // Both a usable subscription and should_run=true are required. should_run is set
                // by handleStartService and cleared by handleStop and by every failed start path.
                if (!blocked && sp.getBoolean("should_run", false)) {
                    sp.edit().putString("last_vpn_options", call.argument<String>("data")).apply()
                    handleStart(Gson().fromJson(call.argument<String>("data"), VpnOptions::class.java))
                    // true only means handleStart was entered; the tunnel may still be waiting for
                    // consent or for a bind.
                    result.success(true)
                    return
                }
                logEvent(
                    if (blocked) "service 请求建隧道,但没有订阅配置 / 套餐不可用,放弃"
                    else "service 请求建隧道,但用户已停止(shouldRun=false),放弃"
                )
                // A refused start drops PENDING to STOP so the UI stops waiting, and clears
                // startPending with it.
                val runState = GlobalState.runState
                if (runState.value == RunState.PENDING) {
                    runState.value = RunState.STOP
                    GlobalState.startPending = false
                    GlobalState.notifyStateChanged()
                }
                // Whether the state was already STOP or just became STOP, the VPN service is
                // stopped in case it was launched for this request; failures are ignored.
                if (runState.value == RunState.STOP) {
                    try {
                        val ctx = ApexApplication.getAppContext()
                        ctx.stopService(Intent(ctx, ApexVpnService::class.java))
                    } catch (_: Throwable) {
                    }
                }
                // false tells Flutter that no start was attempted.
                result.success(false)
            }

            "stop" -> {
                handleStop()
                result.success(true)
            }

            "setCoreIpv6" -> {
                // A missing enable argument is reported as bad_arg rather than being read as
                // false.
                val enable = call.argument<Boolean>("enable")
                if (enable == null) {
                    result.error("bad_arg", "enable is null", null)
                    return
                }
                // The reply to Flutter comes from the callback passed to setIpv6 on the executor,
                // so the call stays pending until that callback runs.
                CoreBridge.executor.execute {
                    CoreBridge.setIpv6(enable) { result.success(enable) }
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * 真正建隧道：服务未绑定时先 bind，连上后再进来；已在运行（START）则直接返回。
     */
    fun handleStartService() {
        // Works in two phases. With no bound service it only starts a bind and returns; the
        // establish half runs on a later call once tunnelService is set.
        if (tunnelService == null) {
            logEvent("handleStartService: 服务未绑定,先 bind(连上后再进来)")
            // Any previous binding is released first, so the shared connection is not bound to two
            // services at once.
            if (serviceBound) ApexApplication.getAppContext().unbindService(serviceConnection)
            // enable selects the VpnService subclass. Otherwise the plain ApexService is bound and
            // no VPN interface is created.
            val intent = if (vpnOptions?.enable == true) {
                Intent(ApexApplication.getAppContext(), ApexVpnService::class.java)
            } else Intent(ApexApplication.getAppContext(), ApexService::class.java)
            if (vpnOptions?.enable == true) {
                startVpnService()
            }
            // If bindService refuses, the start is undone like a refused establish: runState,
            // startPending and should_run.
            if (!ApexApplication.getAppContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                logEvent("bindService 返回 false,服务没起来")
                GlobalState.runState.value = RunState.STOP
                GlobalState.startPending = false
                ApexApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean("should_run", false).apply()
            }
            return
        }
        GlobalState.lock.withLock {
            // 已在跑（START）直接返回，不改状态、不建隧道。
            if (GlobalState.runState.value == RunState.START) {
                logEvent("handleStartService: 已在运行,跳过建隧道")
                return
            }
            // START is set before establish; the catch below rolls it back to STOP if the system
            // refuses.
            GlobalState.runState.value = RunState.START
            // Watchdog state is cleared here and set again below only after establish succeeds.
            ProxyUploadWatchdog.refreshState = null
            if (vpnOptions?.enable == true) {
                // should_run=true is written only in VPN mode and before establish, so the failure
                // path must clear it again.
                ApexApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean("should_run", true).apply()
                startVpnService()
            }
            val fd = try {
                // The elvis operator gives fd 0 when tunnelService or the result of establish is
                // null.
                tunnelService?.establish(vpnOptions!!) ?: 0
            } catch (t: Throwable) {
                // A refused establish undoes everything this method set: runState, startPending
                // and should_run. It also stops the tunnel service and the VPN service itself.
                logEvent("establish 失败,系统拒绝建立 VPN: ${t.message ?: t.javaClass.simpleName}")
                GlobalState.runState.value = RunState.STOP
                GlobalState.startPending = false
                ApexApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean("should_run", false).apply()
                try {
                    tunnelService?.stop()
                } catch (_: Throwable) {
                }
                // stopService is posted to the main thread, so it runs after this lock-holding
                // method has returned.
                CoroutineScope(Dispatchers.Main).launch {
                    val ctx = ApexApplication.getAppContext()
                    ctx.stopService(Intent(ctx, ApexVpnService::class.java))
                }
                return
            }
            // The start time and the cleared pending flag are only recorded once establish has
            // succeeded.
            GlobalState.startTime = System.currentTimeMillis()
            GlobalState.startPending = false
            try {
                val nm = ApexApplication.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Cancels notification 8601 once the tunnel is up; failures such as a missing
                // service are ignored.
                nm.cancel(VpnUtils.NOTIFICATION_ID)
            } catch (_: Throwable) {
            }
            logEvent("establish 完成 fd=$fd,挂到内核")
            // MTU 未配置时用 9000，并限制在 576..9000
            var mtu = 9000
            val options = vpnOptions
            if (options != null) {
                val configured = options.mtu
                // A non-positive MTU means unset and becomes 9000; other values are clamped. For
                // example, 1500 stays 1500, 100 becomes 576 and 65535 becomes 9000.
                mtu = (if (configured <= 0) 9000 else configured).coerceIn(576, 9000)
            }
            // resolveTunStack may downgrade the configured stack, so the address rule below uses
            // the resolved stack, not the raw option.
            val stack = resolveTunStack(vpnOptions)
            // gvisor 栈不传地址；其他栈传非空的 v4 / v6 地址
            val addresses = if (stack == "gvisor") {
                ""
            } else {
                // Empty strings count as absent. If v4 is set and v6 is empty, a single entry with
                // no comma results; if both are empty, the result is "".
                val ipv4Address = vpnOptions?.ipv4Address?.takeIf { it.isNotEmpty() }
                val ipv6Address = vpnOptions?.ipv6Address?.takeIf { it.isNotEmpty() }
                listOfNotNull(ipv4Address, ipv6Address).joinToString(",")
            }
            // refreshState becomes true only when a v6 address is configured, whatever stack was
            // chosen.
            ProxyUploadWatchdog.refreshState = !vpnOptions?.ipv6Address.isNullOrEmpty()
            ProxyUploadWatchdog.fakeIpv4Only = isFakeIpv4Only()
            logEvent("tun stack=$stack")
            // The core start is queued on CoreBridge's executor; the network registration and the
            // push that follow do not wait for it.
            CoreBridge.executor.execute { CoreBridge.startTun(stack, addresses, fd, mtu) }
            registerNetworkCallbacks()
            // force sends the current primary to the service, the core and Flutter even when the
            // list equals activeNetworks.
            notifyNetworksChanged(true)
            startMonitoring()
        }
    }

    /**
     * Entry point from the channel's `start` call, once the subscription checks have passed.
     */
    private fun handleStart(options: VpnOptions) {
        // Records the stop generation at request time, so a handleStop arriving while consent is
        // pending leaves the two values unequal.
        startGeneration = stopGeneration
        logEvent("handleStart enable=${options.enable} prevEnable=${vpnOptions?.enable} runState=${GlobalState.runState.value} bound=${tunnelService != null}")
        notifyNetworksChanged(true)
        // 启用状态变了要换绑另一个服务
        val previous = vpnOptions
        // The first start, or a switch between VPN and plain mode, drops the bound service so
        // handleStartService binds the matching class. For example, enable going from true to
        // false forgets the ApexVpnService binding.
        if (previous == null || options.enable != previous.enable) {
            tunnelService = null
        }
        vpnOptions = options
        if (options.enable) {
            try {
                // prepare returns null when consent is already given, so the tunnel starts at
                // once. An exception from prepare falls through to the consent path below.
                if (VpnService.prepare(ApexApplication.getAppContext()) == null) {
                    handleStartService()
                    return
                }
            } catch (_: Throwable) {
            }

            // Without a plugin attached to an activity the consent dialog cannot be shown. The
            // start is abandoned, and should_run is cleared so nothing retries it.
            val plugin = GlobalState.currentActivityPlugin()
            if (plugin == null) {
                logEvent("handleStartVpn: 还没授权且没有界面可弹授权框,放弃")
                GlobalState.runState.value = RunState.STOP
                ApexApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(
                        "should_run",
                        false
                    ).apply()
                GlobalState.startPending = false
                return
            }
            // 必须覆盖旧回调，让最新的一次在用户点允许后执行
            plugin.pendingStart = { handleStartService() }
            // 防重复弹窗：已有授权 Intent 在等用户 → 不再发第二次 startActivityForResult。
            if (plugin.permissionRequesting) {
                // A dialog pending longer than 60000 ms of elapsed realtime is treated as lost: at
                // 45000 ms the request keeps waiting, at 61000 ms it is sent again. Elapsed
                // realtime is not affected by wall-clock changes.
                val elapsed = SystemClock.elapsedRealtime() - plugin.permissionRequestedAt
                if (elapsed < 60000L) {
                    logEvent("requestVpnPermission: 授权弹窗已在等待,只替换回调,不再弹一个")
                    return
                }

                logEvent("requestVpnPermission: 上一次授权请求 ${elapsed}ms 没有结果(多半被系统丢了),重新来")

                // 超过阈值:放行重发,免得用户死等
                plugin.permissionRequesting = false
            }
            // prepare is asked again, because consent may have been granted since the first check.
            val intent = VpnService.prepare(ApexApplication.getAppContext())
            if (intent != null) {
                // If the activity reference is empty, the request is undone: the callback and
                // should_run are cleared and Flutter gets vpnPermissionDenied.
                val current = plugin.activity?.get()
                if (current == null) {
                    logEvent("requestVpnPermission: 没有前台 Activity,无法弹授权")
                    plugin.pendingStart = null
                    ApexApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit().putBoolean("should_run", false).apply()
                    plugin.channel.invokeMethod("vpnPermissionDenied", null)
                } else {
                    // The flag and timestamp are set before launching, so a repeated start within
                    // the 60 s window only swaps the callback.
                    plugin.permissionRequesting = true
                    plugin.permissionRequestedAt = SystemClock.elapsedRealtime()
                    try {
                        current.startActivityForResult(intent, plugin.requestCode)
                    } catch (e: Exception) {
                        // A failed launch resets the same state as the no-activity case, so the
                        // next start can request consent again.
                        logEvent("requestVpnPermission: 拉授权界面失败: $e")
                        plugin.permissionRequesting = false
                        plugin.pendingStart = null
                        ApexApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                            .edit().putBoolean("should_run", false).apply()
                        plugin.channel.invokeMethod("vpnPermissionDenied", null)
                    }
                }
            } else {
                // Consent arrived between the two checks. The stored callback is taken and cleared
                // before it is invoked, so it runs at most once.
                val cb = plugin.pendingStart
                plugin.pendingStart = null
                cb?.invoke()
            }
            return
        }
        // Non-VPN mode needs no consent and goes straight to binding.
        handleStartService()
    }

    // 重启每秒刷新通知的协程。
    fun restartNotificationJob() {
        // Cancelling first keeps at most one loop alive. The loop runs on Main until it is
        // cancelled, for example by stopMonitoring.
        notificationJob?.cancel()
        notificationJob = CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                updateNotification()
                delay(1000L)
            }
        }
    }

    // 按评分重排底层网络；有变化（或强制）时更新 VpnService 底层网络、推给 native 和 Flutter。
    fun notifyNetworksChanged(force: Boolean = false, forceList: Boolean = false) {
        // All network maps and activeNetworks are read under the networkScores monitor, the same
        // one that registerNetworkCallbacks and onDetachedFromEngine take.
        synchronized(networkScores) {
            // Highest score comes first. sortedByDescending is stable, so ties keep LinkedHashMap
            // insertion order.
            val networks = networkScores.entries.sortedByDescending { it.value }.map { it.key }
            // Without either flag, an unchanged order returns early. Scores moving from A=1130,
            // B=20 to A=1130, B=30 keep [A, B] and push nothing.
            if (!force && !forceList && networks == activeNetworks) {
                return
            }
            activeNetworks = networks
            val primary = networks.firstOrNull()
            // With revision 0 the label is the network's toString; with revision 2, "#2" is
            // appended.
            val primaryLabel = if (primary != null) {
                val revision = networkRevisions[primary] ?: 0
                if (revision == 0) primary.toString() else "$primary#$revision"
            } else {
                null
            }
            // Only a VPN-mode service receives underlying networks, and only the top one; null is
            // passed when no network is known.
            val service = tunnelService as? ApexVpnService
            service?.setUnderlyingNetworks(if (primary == null) null else arrayOf(primary))
            val interfaceNames = if (primary != null) {
                connectivityManager?.let { interfaceNamesOf(it, primary) } ?: emptyList()
            } else {
                emptyList()
            }
            val names = interfaceNames.distinct().joinToString(",")
            // An empty name list is never pushed to the core. Otherwise a forced call or a changed
            // string sends it, for example "wlan0" after "rmnet0".
            if (names.isNotEmpty() && (force || names != lastUnderlyingNetworkNames)) {
                lastUnderlyingNetworkNames = names
                CoreBridge.executor.execute { CoreBridge.updateUnderlyingNetworks(names) }
            }
            // Flutter is told on every pass that reaches this point, even when the core push was
            // skipped; before the channel exists nothing is sent.
            if (!::flutterMethodChannel.isInitialized) return
            val channel = flutterMethodChannel
            // The invoke is launched from pluginScope and switched to Main, so it runs on the
            // platform thread after the monitor has been released.
            pluginScope.launch {
                withContext(Dispatchers.Main) {
                    channel.invokeMethod(
                        "underlyingNetworksChanged",
                        mapOf("interfaces" to names, "network" to primaryLabel)
                    )
                }
            }
        }
    }

    fun registerNetworkCallbacks() {
        synchronized(networkScores) {
            // Calling again while registered returns early and keeps the existing maps.
            if (networkCallbackRegistered) {
                return
            }
            // The maps are cleared before registering, so every entry comes from callbacks of this
            // registration.
            networkScores.clear()
            networkCapabilities.clear()
            networkLinkProperties.clear()
            networkRevisions.clear()
            activeNetworks = emptyList()
            try {
                connectivityManager?.registerNetworkCallback(networkRequest, networkCallback)
                // The flag is set only if registration did not throw, so after a failure the next
                // start tries again.
                networkCallbackRegistered = true
            } catch (e: Throwable) {
                Log.w(TAG, "注册网络监听失败: ${e.message}")
            }
        }
    }

    // 运行配置是否为 fake-ip 且未配置 IPv6 的 fake-ip 段。
    fun isFakeIpv4Only(): Boolean {
        // running_config.yaml is parsed with JSONObject. Text that is not JSON makes the parser
        // throw and the result false, as do a missing file or a missing dns block.
        var result = false
        try {
            val filesDir = ApexApplication.getAppContext().filesDir
            val text = File(filesDir, "running_config.yaml").readText()
            val dns = JSONObject(text).optJSONObject("dns")
            if (dns != null && dns.optBoolean("enable", false) &&
                dns.optString("enhanced-mode") == "fake-ip"
            ) {
                // true only when dns is enabled, enhanced-mode is exactly "fake-ip" and
                // fake-ip-range6 is absent or empty.
                if (dns.optString("fake-ip-range6").isEmpty()) {
                    result = true
                }
            }
        } catch (_: Throwable) {
        }
        return result
    }

    // 注册亮屏 / 息屏监听并开始流量统计与通知刷新。
    fun startMonitoring() {
        // stopMonitoring first cancels the old job, unregisters the receiver and stops
        // TrafficMonitor, so a repeated call restarts cleanly instead of stacking loops.
        stopMonitoring()
        if (screenReceiver == null) {
            val receiver = ScreenStateReceiver()
            try {
                val filter = IntentFilter()
                filter.addAction(Intent.ACTION_SCREEN_OFF)
                filter.addAction(Intent.ACTION_SCREEN_ON)
                // NOT_EXPORTED limits the receiver to broadcasts from the system or this app;
                // screen on/off are system broadcasts, so they still arrive.
                ContextCompat.registerReceiver(
                    ApexApplication.getAppContext(),
                    receiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
                screenReceiver = receiver
            } catch (e: Throwable) {
                logEvent("注册亮屏 / 息屏监听失败(通知照常每秒刷新): ${e.message}")
            }
        }
        // Traffic counting and the notification loop start even when the receiver could not be
        // registered.
        TrafficMonitor.start()
        restartNotificationJob()
    }

    fun stopMonitoring() {
        notificationJob?.cancel()
        notificationJob = null
        val receiver = screenReceiver
        if (receiver != null) {
            screenReceiver = null
            try {
                ApexApplication.getAppContext().unregisterReceiver(receiver)
            } catch (_: Throwable) {
            }
        }
        TrafficMonitor.stop()
        // The proxy name is cleared so the next run does not start with a stale node name.
        TrafficMonitor.currentProxyName = null
    }

    fun resolveTunStack(options: VpnOptions?): String {
        // Matching ignores case, so "System" becomes "system". Unknown, empty or null stacks
        // become gvisor.
        val stack = options?.stack?.lowercase(Locale.ROOT)?.takeIf { it in SUPPORTED_TUN_STACKS } ?: "gvisor"
        // Android 17+ 不授 ACCESS_LOCAL_NETWORK 时 system/mixed 不可用，回退 gvisor。
        if ((stack == "system" || stack == "mixed") &&
            Build.VERSION.SDK_INT >= 37 &&
            ContextCompat.checkSelfPermission(
                ApexApplication.getAppContext(),
                "android.permission.ACCESS_LOCAL_NETWORK"
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            logEvent("tun stack=$stack 需要本地网络权限(安卓 17+),未授予,本次用 gvisor")
            return "gvisor"
        }
        return stack
    }

    fun handleStop() {
        val runState = GlobalState.runState
        logEvent("handleStop runState=${runState.value}")
        // 还在等授权框：连接已取消,授权框结果将被忽略
        val plugin = GlobalState.currentActivityPlugin()
        // Dropping pendingStart means a consent result that arrives later has no callback to run.
        if (plugin != null && plugin.pendingStart != null) {
            logEvent("cancelPendingVpnStart: 连接已取消,授权框结果将被忽略")
            plugin.pendingStart = null
        }
        GlobalState.startPending = false

        // 作废任何在飞的授权结果,避免 stop 之后又把隧道拉起来
        stopGeneration++
        ApexApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("should_run", false)
            .apply()
        // Watchdog state and should_run are reset before taking the lock, so they are cleared even
        // when the tunnel was already stopped.
        ProxyUploadWatchdog.refreshState = null
        GlobalState.lock.withLock {
            if (runState.value == RunState.STOP) {
                // 已停，但未绑定时 VPN 服务可能还活着，兜底停一次
                if (tunnelService == null) {
                    ApexVpnService.instance?.stop()
                }
                return
            }
            runState.value = RunState.STOP
            GlobalState.startTime = 0L
            ApexApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("should_run", false)
                .apply()

            try {
                // stopTun is queued on CoreBridge's executor; the service stop that follows does
                // not wait for it.
                CoreBridge.executor.execute { CoreBridge.stopTun() }
            } catch (_: Throwable) {
            }

            (tunnelService ?: ApexVpnService.instance)?.stop()
            // Monitoring stops and the notification cache is reset, so the next START pushes a
            // fresh notification.
            stopMonitoring()
            notificationParams = null
            lastNotificationKey = null
            GlobalState.notifyStateChanged()
            // An idle task is scheduled only if none exists, so repeated stops do not stack them.
            if (GlobalState.idleTask == null) {
                GlobalState.scheduleIdleTask()
            }
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The launched refresh pushes nothing unless runState is already START, as when the engine
        // attaches while the tunnel is running.
        pluginScope.launch {
            updateNotification()
        }
        // The channel name must match the `vpn` channel used on the Flutter side.
        flutterMethodChannel = MethodChannel(binding.binaryMessenger, "vpn")
        flutterMethodChannel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // 隧道已停时不再需要网络监听
        if (GlobalState.runState.value == RunState.STOP) {
            // The labelled run lets the not-registered case skip the forced push below.
            run unregister@{
                synchronized(networkScores) {
                    if (!networkCallbackRegistered) {
                        return@unregister
                    }
                    try {
                        connectivityManager?.unregisterNetworkCallback(networkCallback)
                    } catch (_: Throwable) {
                    }
                    networkCallbackRegistered = false
                    // Only the scores are cleared here; the other maps are cleared on the next
                    // registerNetworkCallbacks.
                    networkScores.clear()
                }
                // With no scores left, the forced push clears the service's underlying network and
                // sends an empty interface list to Flutter; the core gets nothing, because empty
                // names are never pushed.
                notifyNetworksChanged(true)
            }
        }
        // The handler is detached last, after the forced push above has used the channel.
        flutterMethodChannel.setMethodCallHandler(null)
    }
}
