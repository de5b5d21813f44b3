/*
 * Drives the vpn method channel from the Dart side through the harness. It covers a start with the
 * default or a custom JSON, the gate that refuses a start because of saved flags, and VPN consent
 * asked through the activity and answered later. It also covers stop and the smaller calls
 * setCoreIpv6, reboot and logging. Outcomes are read back from the stub CoreBridge, the plugin's
 * fields, GlobalState and the shared preferences the plugin writes. The pure helpers
 * resolveTunStack and isFakeIpv4Only are checked against their inputs alone.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.io.File
import java.time.Duration
import net.dxmax.app.models.VpnOptions
import net.dxmax.app.services.ApexService
import net.dxmax.app.services.ApexVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import unnamed.AppHarness.dart
import unnamed.AppHarness.prefs
import unnamed.AppHarness.sentToDart
import unnamed.AppHarness.settle
import unnamed.AppHarness.startTunnel
import unnamed.AppHarness.ui

/** The `vpn` channel: start, its gate, consent, stop and the smaller calls. */
class VpnChannelTest : AppTest() {
    @Test
    fun vpnStartBindsTheVpnServiceAndHandsTheTunnelToTheCore() {
        // The default options enable the interface, so the VpnService subclass is bound and
        // registered as ApexVpnService.instance.
        val service = startTunnel() as ApexVpnService
        // The start payload is saved verbatim under last_vpn_options.
        assertEquals(AppHarness.OPTIONS, prefs.getString("last_vpn_options", null))
        assertSame(service, ApexVpnService.instance)
        assertEquals("system", CoreBridge.tunStack)
        // The system stack gets both the IPv4 /30 and the IPv6 /126 address, joined by a comma.
        assertEquals("172.19.0.1/30,fdfe:dcba:9876::1/126", CoreBridge.tunAddresses)
        assertEquals(1500, CoreBridge.tunMtu)
        // should_run stays true while the tunnel runs; stop resets it, as stopTearsTheTunnelDown
        // checks.
        assertTrue(prefs.getBoolean("should_run", false))
        assertTrue(VpnPlugin.networkCallbackRegistered)
        assertNotNull(VpnPlugin.screenReceiver)
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun plainStartBindsApexServiceWithoutAnInterface() {
        // enable false selects the plain service, and an mtu of 100 is below the 576 floor.
        startTunnel("""{"enable":false,"stack":"gvisor","ipv4Address":"172.19.0.1/30","mtu":100}""")
        assertTrue(VpnPlugin.tunnelService is ApexService)
        assertNull(ApexVpnService.instance)
        // gvisor gets no addresses; the MTU is clamped to 576..9000.
        assertEquals("", CoreBridge.tunAddresses)
        assertEquals(576, CoreBridge.tunMtu)
    }

    @Test
    fun refusedStartAnswersFalseAndDropsPendingToStop() {
        AppHarness.launchUi()
        // Each case spoils one saved flag the gate checks; the last case overrides the should_run
        // true written before it.
        val cases = listOf<(android.content.SharedPreferences.Editor) -> Unit>(
            { it.putBoolean("sub_blocked", true) },
            { it.putBoolean("no_profile", true) },
            { it.putLong("sub_expire_at", System.currentTimeMillis() - 1000) },
            { it.putBoolean("should_run", false) },
        )
        for (case in cases) {
            // Clearing first keeps one case's flag from carrying into the next case.
            prefs.edit().clear().putBoolean("should_run", true).also(case).commit()
            // A PENDING state must fall back to STOP when the start is refused.
            VpnEngineManager.vpnState.setState(VpnState.PENDING)
            assertEquals(false, dart(ui(), "start", mapOf("data" to AppHarness.OPTIONS)).value)
            assertEquals(RunState.STOP, GlobalState.runState.value)
        }
        settle()
        // Four refused cases give four log calls to Dart.
        assertEquals(4, sentToDart(ui(), "vpn").count { it == "log" })
        assertFalse(CoreBridge.tunRunning)
        // An expiry still ahead lets the start through.
        prefs.edit().clear().putBoolean("should_run", true)
            .putLong("sub_expire_at", System.currentTimeMillis() + 60_000).commit()
        // An expiry 60 s in the future passes the gate.
        assertEquals(true, dart(ui(), "start", mapOf("data" to AppHarness.OPTIONS)).value)
    }

    @Test
    fun consentIsAskedOnceFromTheUiAndItsResultRunsThePendingStart() {
        // A non-null prepare intent makes Android demand consent before the tunnel may start.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val activity = AppHarness.launchUi().get()
        val plugin = GlobalState.currentActivityPlugin()!!
        prefs.edit().putBoolean("should_run", true).commit()
        val start = mapOf("data" to AppHarness.OPTIONS)
        // The start answers true at once even though consent is still pending.
        assertEquals(true, dart(ui(), "start", start).value)
        val asked = shadowOf(activity).nextStartedActivityForResult
        // The consent screen is started with the plugin's own request code, so its result is
        // routed back to the plugin.
        assertEquals(plugin.requestCode, asked.requestCode)
        // Within 60 s a second start only swaps the callback; after it, consent is asked again.
        dart(ui(), "start", start)
        // Null here means no second consent screen was opened within the 60 s window.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        dart(ui(), "start", start)
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
        // The OK from the first request runs the start that the latest call left pending.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        settle { GlobalState.runState.value == RunState.START && CoreBridge.tunRunning }
        // permissionRequesting is cleared once the result has been handled.
        assertFalse(plugin.permissionRequesting)
    }

    @Test
    fun refusedOrVoidedConsentStartsNothing() {
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val activity = AppHarness.launchUi().get()
        prefs.edit().putBoolean("should_run", true).commit()
        dart(ui(), "start", mapOf("data" to AppHarness.OPTIONS))
        val asked = shadowOf(activity).nextStartedActivityForResult
        // A cancelled consent sends vpnPermissionDenied to Dart and clears should_run.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("vpnPermissionDenied"), sentToDart(ui(), "vpn_channel"))
        assertFalse(prefs.getBoolean("should_run", true))
        // A stop between the request and the consent voids the start.
        prefs.edit().putBoolean("should_run", true).commit()
        dart(ui(), "start", mapOf("data" to AppHarness.OPTIONS))
        dart(ui(), "stop")
        // The OK arrives after the stop, so the service must stay unbound and the state must
        // remain STOP.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        settle()
        assertFalse(VpnPlugin.serviceBound)
        assertEquals(RunState.STOP, GlobalState.runState.value)
    }

    @Test
    fun withoutConsentOrUiTheStartIsAbandoned() {
        ShadowVpnService.setPrepareResult(Intent("consent"))
        // Only the background engine runs, so no activity exists to show the consent screen.
        VpnEngineManager.startServiceEngine()
        prefs.edit().putBoolean("should_run", true).commit()
        VpnEngineManager.vpnState.setState(VpnState.PENDING)
        // Sent through the service engine's executor rather than the UI messenger.
        dart(VpnEngineManager.serviceEngine!!.dartExecutor, "start", mapOf("data" to AppHarness.OPTIONS))
        assertEquals(RunState.STOP, GlobalState.runState.value)
        assertFalse(prefs.getBoolean("should_run", true))
    }

    @Test
    fun stopTearsTheTunnelDown() {
        val service = startTunnel() as ApexVpnService
        assertEquals(true, dart(ui(), "stop").value)
        settle { !CoreBridge.tunRunning }
        assertEquals(RunState.STOP, GlobalState.runState.value)
        // The service stops itself instead of being stopped from outside.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(VpnPlugin.screenReceiver)
        assertNull(VpnPlugin.notificationJob)
        // Stopping also leaves an idle task scheduled in GlobalState.
        assertNotNull(GlobalState.idleTask)
        assertFalse(prefs.getBoolean("should_run", true))
    }

    @Test
    fun smallerCallsAnswerAsTheCoreAndDartExpect() {
        AppHarness.launchUi()
        // The answer comes through the core's done callback, so the test waits for a value before
        // asserting.
        val ipv6 = dart(ui(), "setCoreIpv6", mapOf("enable" to true))
        settle { ipv6.value != null }
        assertEquals(true, ipv6.value)
        assertTrue(CoreBridge.ipv6Enabled)
        // A missing enable argument is answered with the error code bad_arg.
        assertEquals("bad_arg", dart(ui(), "setCoreIpv6", emptyMap<String, Any>()).error)
        // An unknown method is answered notImplemented.
        assertTrue(dart(ui(), "reboot").notImplemented)
        VpnPlugin.logEvent("hello")
        // logEvent posts to the main looper, and idling that looper delivers the log call.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("log"), sentToDart(ui(), "vpn"))
    }

    @Test
    fun tunStackFallsBackToGvisorAndIgnoresCase() {
        // Case is ignored for known stacks.
        assertEquals("system", VpnPlugin.resolveTunStack(VpnOptions(stack = "System")))
        assertEquals("mixed", VpnPlugin.resolveTunStack(VpnOptions(stack = "mixed")))
        // An unknown stack name and null options both give gvisor.
        assertEquals("gvisor", VpnPlugin.resolveTunStack(VpnOptions(stack = "lwip")))
        assertEquals("gvisor", VpnPlugin.resolveTunStack(null))
    }

    @Test
    fun fakeIpv4OnlyNeedsEnabledFakeIpDnsWithoutAnIpv6Range() {
        val config = File(AppHarness.app.filesDir, "running_config.yaml")
        // Each case rewrites running_config.yaml in filesDir and then asks isFakeIpv4Only.
        fun check(text: String): Boolean = config.writeText(text).let { VpnPlugin.isFakeIpv4Only() }
        assertTrue(check("""{"dns":{"enable":true,"enhanced-mode":"fake-ip"}}"""))
        assertFalse(check("""{"dns":{"enable":true,"enhanced-mode":"fake-ip","fake-ip-range6":"fdfe::/64"}}"""))
        assertFalse(check("""{"dns":{"enable":false,"enhanced-mode":"fake-ip"}}"""))
        assertFalse(check("""{"dns":{"enable":true,"enhanced-mode":"redir-host"}}"""))
        // A dns section without fake-ip enhanced mode does not count as fake-IPv4-only.
        assertFalse(check("dns:\n  enable: true"))
    }
}
