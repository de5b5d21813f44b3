/*
 * Starts a tunnel through the harness and checks what the plugin does while it runs. It covers the
 * foreground notification's title and speed line, which are refreshed from the core's counters
 * each second, stop refreshing on screen-off and resume on screen-on. It also covers how
 * underlying networks are ranked and handed to the core and to Dart, and the pure helpers
 * networkScore and formatSpeed. Each test plays the core by writing CoreBridge fields. It plays
 * Android by idling Robolectric's main looper or by calling the registered network callback
 * directly.
 */
package unnamed

import android.app.Notification
import android.content.Intent
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import net.dxmax.app.services.ApexVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import unnamed.AppHarness.capabilities
import unnamed.AppHarness.dart
import unnamed.AppHarness.settle
import unnamed.AppHarness.ui

/** While the tunnel runs: the notification, the screen, the underlying networks. */
class RunningTunnelTest : AppTest() {
    /**
     * Null until the plugin has built notification parameters, so the == checks passed to settle
     * are simply false until then.
     */
    private fun title() = VpnPlugin.notificationParams?.title

    @Test
    fun notificationShowsNodeAndSpeedsEverySecondWhileTheScreenIsOn() {
        val service = AppHarness.startTunnel() as ApexVpnService
        // Before any node is selected, the title is the bare app name with no separator.
        settle { title() == "Apex" }
        CoreBridge.selectedProxyName = "Tokyo"
        // 3072 B and 1024 B added within one second give the 3.0 KB/s and 1.0 KB/s expected below
        // (3072 / 1024 = 3.0).
        CoreBridge.downloadTotal += 3072
        CoreBridge.uploadTotal += 1024
        // Advancing the main looper by one second lets the per-second refresh read the new totals
        // and the selected node.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle { title() == "Apex · Tokyo" }
        assertEquals("↓ 3.0 KB/s   ↑ 1.0 KB/s", VpnPlugin.notificationParams!!.content)
        // The same text must also reach the service's foreground notification, not only the
        // parameters held by VpnPlugin.
        val shown = shadowOf(service).lastForegroundNotification.extras
        assertEquals("Apex · Tokyo", shown.getString(Notification.EXTRA_TITLE))
        assertEquals("↓ 3.0 KB/s   ↑ 1.0 KB/s", shown.getString(Notification.EXTRA_TEXT))

        AppHarness.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Screen-off must clear the refresh job, so the node change made after it stays unseen
        // even three seconds later.
        settle { VpnPlugin.notificationJob == null }
        CoreBridge.selectedProxyName = "Osaka"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        settle()
        assertEquals("Apex · Tokyo", title())
        // Screen-on restarts the refresh, which then picks up Osaka.
        AppHarness.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        settle { title() == "Apex · Osaka" }
    }

    @Test
    fun topScoredNetworkGoesToTheCoreAndDartAndALostOneDropsOut() {
        AppHarness.startTunnel()
        val cm = AppHarness.pluginConnectivityManager()
        val callback = VpnPlugin.networkCallback
        assertTrue(shadowOf(cm).networkCallbacks.contains(callback))
        // Two networks with distinct ids; their toString is what Dart receives as the "network"
        // value.
        val wifi = ShadowNetwork.newInstance(101)
        val cell = ShadowNetwork.newInstance(102)
        // Records the link properties in the shadow manager and also calls the callback, as the
        // system would on an interface change.
        fun link(network: android.net.Network, name: String) = LinkProperties().apply { interfaceName = name }
            .also { shadowOf(cm).setLinkProperties(network, it); callback.onLinkPropertiesChanged(network, it) }
        // Arguments of the newest underlyingNetworksChanged call, or null if none has been sent
        // yet.
        fun lastToDart() = ui().sentToDart.lastOrNull { it.second.method == "underlyingNetworksChanged" }?.second?.arguments

        link(wifi, "wlan0")
        link(cell, "rmnet0")
        callback.onCapabilitiesChanged(wifi, capabilities(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
        // Validated cellular scores 1020 against 130 for unmetered Wi-Fi (see the score test), so
        // rmnet0 wins and cell is listed first.
        callback.onCapabilitiesChanged(cell, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        settle { CoreBridge.underlyingNetworks == "rmnet0" && lastToDart() == mapOf("interfaces" to "rmnet0", "network" to "$cell") }
        assertEquals(listOf(cell, wifi), VpnPlugin.activeNetworks)

        // Losing the top network removes its capabilities entry and hands wlan0 to the core.
        callback.onLost(cell)
        settle { CoreBridge.underlyingNetworks == "wlan0" }
        assertFalse(VpnPlugin.networkCapabilities.containsKey(cell))
        // A known network on a new interface is labelled with its revision.
        link(wifi, "wlan1")
        // The #1 suffix follows the network's toString when an already known network reports a new
        // interface name.
        settle { CoreBridge.underlyingNetworks == "wlan1" && lastToDart() == mapOf("interfaces" to "wlan1", "network" to "$wifi#1") }
    }

    @Test
    fun detachingAStoppedPluginUnregistersTheNetworkWatch() {
        val activity = AppHarness.launchUi()
        AppHarness.startTunnel()
        val messenger = ui()
        // Stopping first makes the later detach that of a stopped plugin, the case in which the
        // network callback must be unregistered.
        dart(messenger, "stop")
        activity.destroy()
        assertFalse(VpnPlugin.networkCallbackRegistered)
        assertFalse(shadowOf(AppHarness.pluginConnectivityManager()).networkCallbacks.contains(VpnPlugin.networkCallback))
        // After unregistering, Dart is told there are no underlying networks: empty interfaces and
        // a null network.
        settle { messenger.sentToDart.last().second.arguments == mapOf("interfaces" to "", "network" to null) }
        // Destroying the activity also clears the UI engine reference.
        assertNull(VpnEngineManager.uiEngine)
    }

    @Test
    fun networkScoreRanksValidationThenMeteringThenTransport() {
        val validatedCell = capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val unmeteredWifi = capabilities(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // 1020 against 130 shows that validation outweighs any metering or transport bonus.
        assertEquals(1020, VpnPlugin.networkScore(validatedCell))
        assertEquals(130, VpnPlugin.networkScore(unmeteredWifi))
        val both = capabilities(NetworkCapabilities.TRANSPORT_WIFI).also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET) }
        // Without NOT_METERED, Wi-Fi plus Ethernet reaches only 40, well below unmetered Wi-Fi's
        // 130.
        assertEquals(40, VpnPlugin.networkScore(both))
        // Any other transport still scores above the 0 given to null capabilities.
        assertEquals(10, VpnPlugin.networkScore(capabilities(NetworkCapabilities.TRANSPORT_BLUETOOTH)))
        assertEquals(0, VpnPlugin.networkScore(null))
    }

    @Test
    fun speedsAreFormattedInBinaryUnits() {
        // The divisor is 1024, so 1536 B is shown as 1.5 KB, while counts below 1024 are shown
        // whole with no decimal.
        assertEquals("512 B", TrafficMonitor.formatSpeed(512))
        assertEquals("1.5 KB", TrafficMonitor.formatSpeed(1536))
        assertEquals("2.0 MB", TrafficMonitor.formatSpeed(2L * 1024 * 1024))
        assertEquals("3.0 GB", TrafficMonitor.formatSpeed(3L * 1024 * 1024 * 1024))
    }
}
