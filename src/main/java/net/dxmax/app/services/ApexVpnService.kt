/*
 * Carries the tunnel in VPN mode: establish turns VpnOptions into a tun interface and returns its
 * descriptor, stop closes it and ends the service, and a revoke by the system is handed to
 * VpnEngineManager.
 */
package net.dxmax.app.services

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.net.Inet6Address
import java.net.InetAddress
import net.dxmax.app.models.VpnOptions
import net.dxmax.app.tv.R
import unnamed.TunnelBinder
import unnamed.TunnelService
import unnamed.VpnEngineManager
import unnamed.VpnUtils

/** VPN mode: owns the tun interface that the core reads and writes. */
class ApexVpnService : VpnService(), TunnelService {
    private var tunInterface: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Cleared only while it still points here, so a newer instance's registration is kept.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * The system binds with SERVICE_INTERFACE and must get VpnService's own binder; every other
     * bind gets a TunnelBinder whose service is this object.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else TunnelBinder(this)

    override fun establish(options: VpnOptions): Int? {
        // A zero or negative MTU means 9000, and any value is then clamped to 576..9000: 1500
        // stays 1500, 100 becomes 576, 20000 becomes 9000.
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu((if (options.mtu <= 0) 9000 else options.mtu).coerceIn(576, 9000))
        // 每个 CIDR 地址加到接口上，并把该地址族的默认路由指向隧道。
        for (cidr in listOf(options.ipv4Address, options.ipv6Address).filter { it.isNotEmpty() }) {
            val address = InetAddress.getByName(cidr.substringBefore('/'))
            val v6 = address is Inet6Address
            builder.addAddress(address, cidr.substringAfter('/', if (v6) "128" else "32").toInt())
            builder.addRoute(InetAddress.getByName(if (v6) "::" else "0.0.0.0"), 0)
        }
        updateForeground(getString(R.string.app_name), "")
        tunInterface?.close()
        tunInterface = builder.establish()
        return tunInterface?.fd
    }

    override fun updateForeground(title: String, content: String) =
        VpnUtils.startForeground(this, title, content)

    override fun stop() {
        tunInterface?.close()
        tunInterface = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() {
        VpnEngineManager.revokeCount++
        VpnEngineManager.handleVpnRevoked()
    }

    companion object {
        @Volatile
        var instance: ApexVpnService? = null
    }
}
