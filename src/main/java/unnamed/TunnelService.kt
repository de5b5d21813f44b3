package unnamed

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import net.dxmax.app.models.VpnOptions

/** A service that carries the tunnel: ApexVpnService in VPN mode, ApexService in plain mode. */
interface TunnelService {
    /** Sets up the interface and returns its fd; null when there is none. */
    fun establish(options: VpnOptions): Int?

    fun updateForeground(title: String, content: String)

    fun stop()
}

/** What a tunnel service returns from onBind, so the connection reaches the service itself. */
class TunnelBinder(val service: TunnelService) : Binder()

/** The connection VpnPlugin binds the tunnel services with. */
class TunnelServiceConnection : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val service = (binder as? TunnelBinder)?.service
        VpnPlugin.tunnelService = service
        VpnPlugin.serviceBound = true
        // 连上后回到 handleStartService 建隧道；其间 stop 过则不再建。
        if (service != null && VpnPlugin.startGeneration == VpnPlugin.stopGeneration) {
            VpnPlugin.handleStartService()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        VpnPlugin.tunnelService = null
        VpnPlugin.serviceBound = false
    }
}
