/*
 * Gives one engine a vpn_channel method channel for calls into Dart and, while that engine is
 * attached to an activity, listens for activity results. A caller parks the start to run in
 * pendingStart; when the result for requestCode arrives, onActivityResult runs that start on
 * RESULT_OK unless a stop came in between, and on any other result clears should_run and calls
 * vpnPermissionDenied on Dart.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.lang.ref.WeakReference

/**
 * Native → Dart control channel of one engine (start / stop requests, vpnPermissionDenied), and
 * the VPN consent dialog shown from the engine's activity.
 */
class VpnChannelPlugin : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {
    /**
     * Created in onAttachedToEngine; using it before that throws, as for any lateinit property.
     */
    lateinit var channel: MethodChannel

    // 弹授权框用的 Activity。
    var activity: WeakReference<Activity>? = null

    val requestCode = 7001

    // 用户允许授权后要执行的启动。
    var pendingStart: (() -> Unit)? = null

    @Volatile
    var permissionRequesting = false

    // 上一次弹授权框时的 elapsedRealtime。
    @Volatile
    var permissionRequestedAt = 0L

    private var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "vpn_channel")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        // Held weakly so this plugin doesn't keep a destroyed activity alive.
        activity = WeakReference(binding.activity)
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results for other request codes belong to other listeners; returning false lets them
        // handle it.
        if (requestCode != this.requestCode) return false
        permissionRequesting = false
        val start = pendingStart
        // Taken and cleared before anything runs, so one result fires at most one start.
        pendingStart = null
        if (resultCode == Activity.RESULT_OK) {
            // A stop since the request voids it.
            if (VpnPlugin.startGeneration == VpnPlugin.stopGeneration) start?.invoke()
        } else {
            VpnPlugin.logEvent("VPN 授权被拒绝")
            AppContextHolder.get().getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
                .edit().putBoolean("should_run", false).apply()
            channel.invokeMethod("vpnPermissionDenied", null)
        }
        return true
    }
}
