package unnamed

/** What the last tunnel start set up for the upload watchdog. */
object ProxyUploadWatchdog {
    // 配了 IPv6 地址时为 true；null 表示未在运行。
    @Volatile
    var refreshState: Boolean? = null

    @Volatile
    var fakeIpv4Only = false
}
