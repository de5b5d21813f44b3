package unnamed

import android.content.Context
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import net.dxmax.app.models.VpnOptions

/** Plugin of the headless service engine: starts and stops the tunnel natively, without the UI. */
class VpnServicePlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    fun stopVpn() {
        VpnPlugin.handleStop()
        VpnEngineManager.restoreRequested = false
    }

    companion object {
        val instance = VpnServicePlugin()

        fun logMessage(msg: String) = VpnPlugin.logEvent(msg)

        /** Starts the tunnel through the `vpn` start handler, so its subscription gate holds. */
        fun startTunnel(options: VpnOptions) {
            val prefs = AppContextHolder.get().getSharedPreferences("apex_vpn_state", Context.MODE_PRIVATE)
            val saved = prefs.getString("last_vpn_options", null)
            val call = MethodCall("start", mapOf("data" to Gson().toJson(options)))
            VpnPlugin.onMethodCall(call, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    if (result != true) logMessage("原生建隧道被拒绝")
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}

                override fun notImplemented() {}
            })
            // The start stored the options it ran, which may lack the IPv6 address; the saved
            // options keep what Dart gave.
            prefs.edit().putString("last_vpn_options", saved).apply()
        }
    }
}
