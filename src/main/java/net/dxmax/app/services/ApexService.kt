package net.dxmax.app.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import net.dxmax.app.models.VpnOptions
import net.dxmax.app.tv.R
import unnamed.TunnelBinder
import unnamed.TunnelService
import unnamed.VpnUtils

/** Plain mode: the core runs without a tun interface; this service only keeps it in the foreground. */
class ApexService : Service(), TunnelService {
    override fun onBind(intent: Intent?): IBinder = TunnelBinder(this)

    override fun establish(options: VpnOptions): Int? {
        updateForeground(getString(R.string.app_name), "")
        return null
    }

    override fun updateForeground(title: String, content: String) =
        VpnUtils.startForeground(this, title, content)

    override fun stop() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
