/*
 * Checks start-up wiring: the application hands out its own context, launching MainActivity makes
 * its engine the UI engine with VpnPlugin and the channel plugin, and destroying it clears that
 * engine. It also checks that opening the UI over a running tunnel refreshes the notification
 * without leaving GlobalState.lock held.
 */
package unnamed

import android.os.Looper
import net.dxmax.app.ApexApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppStartTest : AppTest() {
    @Test
    fun mainActivityRegistersThePluginsOnTheUiEngineAndClearsItWhenItGoes() {
        assertTrue(AppHarness.app is ApexApplication)
        assertSame(AppHarness.app, ApexApplication.getAppContext())
        val activity = AppHarness.launchUi()
        val engine = VpnEngineManager.uiEngine!!
        assertSame(VpnPlugin, VpnEngineManager.vpnPlugin)
        assertNotNull(GlobalState.currentActivityPlugin()?.activity?.get())
        // The `vpn` channel answers Dart.
        assertTrue(AppHarness.dart(engine.dartExecutor, "nothing").notImplemented)
        activity.destroy()
        assertNull(VpnEngineManager.uiEngine)
    }

    @Test
    fun uiOpeningWhileTheTunnelRunsRefreshesTheNotificationAndFreesTheStateLock() {
        AppHarness.prefs.edit().putString("last_vpn_options", AppHarness.OPTIONS).commit()
        VpnEngineManager.startVpn()
        AppHarness.settle { GlobalState.runState.value == RunState.START && CoreBridge.tunRunning }
        // Stopping the monitor and clearing notificationParams lets the wait below show that the
        // UI launch itself posts fresh params.
        VpnPlugin.stopMonitoring()
        VpnPlugin.notificationParams = null
        AppHarness.launchUi()
        AppHarness.settle { VpnPlugin.notificationParams != null }
        assertFalse(GlobalState.lock.isLocked)
        // The once-a-second refresh on Main keeps no lock while slow traffic counters hold its IO step.
        shadowOf(Looper.getMainLooper()).idle()
        VpnPlugin.restartNotificationJob()
        // While this thread holds TrafficMonitor's lock, one queued main-looper task runs, and
        // GlobalState.lock must still be free afterwards.
        synchronized(TrafficMonitor) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            assertFalse(GlobalState.lock.isLocked)
        }
    }
}
