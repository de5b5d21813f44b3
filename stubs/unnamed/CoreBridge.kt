/*
 * Stand-in for CoreBridge, the JNI bridge to the native proxy core (the core library can't be had
 * here). It keeps what it is given: the tunnel it was asked to start, the IPv6 switch and the
 * underlying interface names. The traffic totals and the selected node are what the core would
 * count and report; whoever plays the core sets them.
 */
package unnamed

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object CoreBridge {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @Volatile var tunRunning = false
    @Volatile var tunStack: String? = null
    @Volatile var tunAddresses: String? = null
    @Volatile var tunFd = -1
    @Volatile var tunMtu = 0
    @Volatile var ipv6Enabled = false
    @Volatile var underlyingNetworks: String? = null

    /** Bytes sent and received through the tunnel since the core started. */
    @Volatile var uploadTotal = 0L
    @Volatile var downloadTotal = 0L

    /** Name of the node the core routes through, null when none is selected. */
    @Volatile var selectedProxyName: String? = null

    fun startTun(stack: String, addresses: String, fd: Int, mtu: Int) {
        tunStack = stack
        tunAddresses = addresses
        tunFd = fd
        tunMtu = mtu
        tunRunning = true
    }

    fun stopTun() {
        tunRunning = false
    }

    fun setIpv6(enable: Boolean, done: () -> Unit) {
        ipv6Enabled = enable
        done()
    }

    fun updateUnderlyingNetworks(names: String) {
        underlyingNetworks = names
    }
}
