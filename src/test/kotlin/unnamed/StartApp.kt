package unnamed

import android.app.Notification
import android.app.Service
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not part of the test run): launches MainActivity under Robolectric
 * as Android does, plays the Dart side once — `vpn` start with the options given in
 * -Doptions=JSON, then stop — and prints what the app did.
 */
class StartApp : AppTest() {
    @Test
    fun run() {
        val options = System.getProperty("options")?.takeIf { it.isNotBlank() } ?: AppHarness.OPTIONS
        AppHarness.launchUi()
        println("MainActivity up, VPN consent already given; Dart sends vpn start with $options")
        val service = AppHarness.startTunnel(options)
        println("run state: ${GlobalState.runState.value} (tunnel service: ${service.javaClass.simpleName})")
        println("core: startTun(stack=${CoreBridge.tunStack}, addresses=${CoreBridge.tunAddresses}, fd=${CoreBridge.tunFd}, mtu=${CoreBridge.tunMtu})")
        // One second of the core's traffic through a node.
        CoreBridge.selectedProxyName = "example-node"
        CoreBridge.downloadTotal += 5 * 1024 * 1024
        CoreBridge.uploadTotal += 300 * 1024
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        AppHarness.settle { VpnPlugin.notificationParams?.title?.contains("example-node") == true }
        val shown = shadowOf(service as Service).lastForegroundNotification.extras
        println("notification: ${shown.getString(Notification.EXTRA_TITLE)} | ${shown.getString(Notification.EXTRA_TEXT)}")
        AppHarness.dart(AppHarness.ui(), "stop")
        AppHarness.settle { !CoreBridge.tunRunning }
        println("after stop: run state ${GlobalState.runState.value}, core running ${CoreBridge.tunRunning}")
        AppHarness.ui().sentToDart.filter { it.second.method == "log" }.forEach { println("  log to Dart: ${it.second.arguments}") }
    }
}
