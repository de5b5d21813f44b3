/*
 * Shows VpnEngineManager's tunnel state on the quick settings tile and toggles the tunnel when the
 * tile is clicked.
 */
package net.dxmax.app.services

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import unnamed.VpnEngineManager
import unnamed.VpnState

/** Quick settings tile: shows whether the tunnel runs; a click starts or stops it. */
class ApexTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        showState()
    }

    override fun onClick() {
        super.onClick()
        // Every state except STOP counts as running, PENDING included, so a click during a start
        // stops the tunnel.
        if (VpnEngineManager.vpnState.state == VpnState.STOP) VpnEngineManager.startVpn() else VpnEngineManager.stopVpn()
        showState()
    }

    private fun showState() {
        val tile = qsTile ?: return
        tile.state = if (VpnEngineManager.vpnState.state == VpnState.STOP) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        tile.updateTile()
    }
}
