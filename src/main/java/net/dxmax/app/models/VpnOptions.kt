package net.dxmax.app.models

/** Tunnel options as the Dart side sends them (JSON); every field has a default for Gson. */
data class VpnOptions(
    val enable: Boolean = false,
    val stack: String? = null,
    val ipv4Address: String = "",
    val ipv6Address: String = "",
    val mtu: Int = 0,
)
