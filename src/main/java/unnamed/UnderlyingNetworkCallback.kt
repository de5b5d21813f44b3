/*
 * Copies each network's capabilities, score, link properties and an interface-change counter into
 * VpnPlugin's maps as ConnectivityManager reports them, then asks VpnPlugin to announce the
 * change. Every callback locks on VpnPlugin.networkScores, so the maps change together.
 */
package unnamed

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

/** Keeps VpnPlugin's per-network maps current and lets it pick the underlying network. */
class UnderlyingNetworkCallback : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        synchronized(VpnPlugin.networkScores) {
            VpnPlugin.networkCapabilities[network] = networkCapabilities
            VpnPlugin.networkScores[network] = VpnPlugin.networkScore(networkCapabilities)
            VpnPlugin.notifyNetworksChanged()
        }
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        synchronized(VpnPlugin.networkScores) {
            // put returns the properties held before, null for a network reported the first time,
            // so a first report never counts as an interface change.
            val previous = VpnPlugin.networkLinkProperties.put(network, linkProperties)
            // 已知网络换了接口：序号加一，并重新推送接口名。
            if (previous != null && previous.interfaceName != linkProperties.interfaceName) {
                VpnPlugin.networkRevisions[network] = (VpnPlugin.networkRevisions[network] ?: 0) + 1
                VpnPlugin.notifyNetworksChanged(forceList = true)
            }
        }
    }

    override fun onLost(network: Network) {
        synchronized(VpnPlugin.networkScores) {
            // A lost network leaves all four maps, its counter included, so if it comes back its
            // first interface change counts from 0 again.
            VpnPlugin.networkScores.remove(network)
            VpnPlugin.networkCapabilities.remove(network)
            VpnPlugin.networkLinkProperties.remove(network)
            VpnPlugin.networkRevisions.remove(network)
            VpnPlugin.notifyNetworksChanged()
        }
    }
}

/** Interface names of the network, from its current LinkProperties. */
fun interfaceNamesOf(cm: ConnectivityManager, network: Network): List<String> =
    listOfNotNull(cm.getLinkProperties(network)?.interfaceName)
