/*
 * Drives the native paths under Robolectric: the quick settings tile with the UI up, start and
 * stop through the headless service engine when no UI exists, the IPv6 filter on saved options, a
 * system revoke, and the idle task that drops the service engine. Each test starts from AppTest's
 * reset state and waits with settle, which runs the core's queue and the main looper until a
 * condition holds.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.os.Looper
import android.service.quicksettings.Tile
import java.net.InetAddress
import java.time.Duration
import kotlin.concurrent.thread
import net.dxmax.app.services.ApexTileService
import net.dxmax.app.services.ApexVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import unnamed.AppHarness.OPTIONS
import unnamed.AppHarness.prefs
import unnamed.AppHarness.settle

/** The native side: the tile, start and stop without the UI, a revoke, the idle task. */
class NativeSideTest : AppTest() {
    /**
     * Running needs both the shared state at START and the core's tun up; either alone can hold
     * mid-transition.
     */
    private fun running() = GlobalState.runState.value == RunState.START && CoreBridge.tunRunning

    @Test
    fun tileClickStartsAndStopsThroughDartWhileTheUiIsUp() {
        AppHarness.launchUi()
        // Dart is played by answering start and stop on vpn_channel, so each tile request makes a
        // round trip through the UI engine.
        AppHarness.dartFollowsControlChannel(AppHarness.ui())
        val tile = Robolectric.buildService(ApexTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        settle { running() }
        // A second start while the tunnel runs returns false.
        assertFalse(VpnEngineManager.startVpn())
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        settle { GlobalState.runState.value == RunState.STOP && !CoreBridge.tunRunning }
        // Exactly one start and one stop reached Dart, so both clicks went through the UI engine.
        assertEquals(listOf("start", "stop"), AppHarness.sentToDart(AppHarness.ui(), "vpn_channel"))
        // Neither call keeps the engine lock: another thread can still drop the headless engine.
        val other = thread(isDaemon = true) { VpnEngineManager.destroyServiceEngine() }
        other.join(2000)
        assertFalse(other.isAlive)
    }

    @Test
    fun withoutUiSavedOptionsStartTheTunnelThroughTheServiceEngineAndItsGate() {
        // With sub_blocked true the start handler refuses: startVpn still returns true, yet the
        // tunnel stays stopped.
        prefs.edit().putString("last_vpn_options", OPTIONS).putBoolean("sub_blocked", true).commit()
        assertTrue(VpnEngineManager.startVpn())
        settle()
        assertEquals(RunState.STOP, GlobalState.runState.value)
        assertFalse(CoreBridge.tunRunning)

        prefs.edit().putBoolean("sub_blocked", false).commit()
        assertTrue(VpnEngineManager.startVpn())
        settle { running() }
        val engine = VpnEngineManager.serviceEngine!!
        assertNotNull(VpnEngineManager.servicePlugin)
        assertNotNull(engine.plugins.get(VpnChannelPlugin::class.java))
        // With saved options the headless engine runs the _service entrypoint with no arguments.
        assertEquals("_service", engine.dartExecutor.entrypoint!!.dartEntrypointFunctionName)
        assertNull(engine.dartExecutor.entrypointArgs)
        // The active network has no global IPv6: only the IPv4 address is used.
        assertEquals("172.19.0.1/30", CoreBridge.tunAddresses)
        // The stored options keep the IPv6 address even though the tunnel ran without it.
        assertEquals(OPTIONS, prefs.getString("last_vpn_options", null))
    }

    @Test
    fun withoutUiOrSavedOptionsTheHeadlessEngineQuickStarts() {
        assertTrue(VpnEngineManager.startVpn())
        // With nothing saved the engine gets the quick argument, and the state waits in PENDING.
        assertEquals(listOf("quick"), VpnEngineManager.serviceEngine!!.dartExecutor.entrypointArgs)
        assertEquals(VpnState.PENDING, VpnEngineManager.vpnState.state)
    }

    @Test
    fun savedIpv6AddressIsKeptOnlyOnAGloballyRoutedIpv6Network() {
        prefs.edit().putString("last_vpn_options", OPTIONS).commit()
        val cm = AppHarness.app.getSystemService(ConnectivityManager::class.java)!!
        val active = cm.activeNetwork!!
        // The active network is Wi-Fi with an IPv6 default route on wlan0; only its address
        // changes between the cases below.
        shadowOf(cm).setNetworkCapabilities(active, AppHarness.capabilities(NetworkCapabilities.TRANSPORT_WIFI))
        fun ipv6With(address: String) = LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress(address))
            addRoute(RouteInfo(IpPrefix("::/0"), null as InetAddress?, "wlan0"))
        }.let { shadowOf(cm).setLinkProperties(active, it); VpnEngineManager.loadSavedVpnOptions()!!.ipv6Address }
        // 2001:db8::5 keeps the saved IPv6 address; link-local fe80::5 and unique-local fd00::5
        // both drop it.
        assertEquals("fdfe:dcba:9876::1/126", ipv6With("2001:db8::5/64"))
        assertEquals("", ipv6With("fe80::5/64"))
        assertEquals("", ipv6With("fd00::5/64"))
        // A pending consent intent from prepare makes loadSavedVpnOptions return null.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertNull(VpnEngineManager.loadSavedVpnOptions())
    }

    @Test
    fun withoutUiStopRunsNativelyAndTheIdleTaskDropsTheServiceEngine() {
        prefs.edit().putString("last_vpn_options", OPTIONS).commit()
        VpnEngineManager.startVpn()
        settle { running() }
        // Without UI the stop runs natively and also clears restoreRequested.
        VpnEngineManager.stopVpn()
        settle { !CoreBridge.tunRunning }
        assertEquals(RunState.STOP, GlobalState.runState.value)
        assertFalse(VpnEngineManager.restoreRequested)
        // Thirty seconds on the main looper let the idle task fire; the tunnel is still stopped,
        // so the service engine goes and the task clears itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertNull(VpnEngineManager.serviceEngine)
        assertNull(GlobalState.idleTask)
    }

    @Test
    fun revokeWhileRunningTellsTheUserAndStopsTheTunnel() {
        AppHarness.startTunnel()
        AppHarness.dartFollowsControlChannel(AppHarness.ui())
        ApexVpnService.instance!!.onRevoke()
        settle { GlobalState.runState.value == RunState.STOP && !CoreBridge.tunRunning }
        val nm = AppHarness.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 8601 is VpnUtils.NOTIFICATION_ID, the id postNotification posts under.
        val notice = shadowOf(nm).getNotification(8601).extras
        assertEquals("VPN disconnected", notice.getString(Notification.EXTRA_TITLE))
        assertEquals(AppHarness.app.getString(net.dxmax.app.tv.R.string.vpn_revoked_body), notice.getString(Notification.EXTRA_TEXT))
        // The next tunnel clears the notice.
        AppHarness.startTunnel()
        assertNull(shadowOf(nm).getNotification(8601))
    }
}
