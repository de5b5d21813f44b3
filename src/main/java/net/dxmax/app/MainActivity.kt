package net.dxmax.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import unnamed.VpnChannelPlugin
import unnamed.VpnEngineManager
import unnamed.VpnPlugin

/** The UI: its engine gets the `vpn` plugin and the control channel, and becomes the UI engine. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(VpnPlugin)
        flutterEngine.plugins.add(VpnChannelPlugin())
        VpnEngineManager.uiEngine = flutterEngine
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        if (VpnEngineManager.uiEngine === flutterEngine) VpnEngineManager.uiEngine = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
