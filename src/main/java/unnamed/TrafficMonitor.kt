/*
 * Turns the core's running byte totals into per-second speeds. start records a baseline, each
 * refresh divides the growth since the previous refresh by the time passed and moves the baseline
 * forward, and stop zeroes the speeds. Those three methods are synchronized on the object, so the
 * baseline fields change under one lock.
 */
package unnamed

import android.os.SystemClock
import java.util.Locale

/** Tunnel speeds from the core's traffic totals, and the node the core routes through. */
object TrafficMonitor {
    @Volatile
    var uploadSpeed = 0L

    @Volatile
    var downloadSpeed = 0L

    @Volatile
    var currentProxyName: String? = null

    private var lastUpload = 0L
    private var lastDownload = 0L
    private var lastTime = 0L

    @Synchronized
    fun start() {
        lastUpload = CoreBridge.uploadTotal
        lastDownload = CoreBridge.downloadTotal
        lastTime = SystemClock.elapsedRealtime()
        uploadSpeed = 0L
        downloadSpeed = 0L
    }

    @Synchronized
    fun stop() {
        uploadSpeed = 0L
        downloadSpeed = 0L
    }

    /** Speeds in bytes per second over the time since the last refresh. */
    @Synchronized
    fun refresh() {
        val now = SystemClock.elapsedRealtime()
        val upload = CoreBridge.uploadTotal
        val download = CoreBridge.downloadTotal
        val elapsed = now - lastTime
        // A refresh in the same millisecond keeps the old speeds and baseline instead of dividing
        // by zero.
        if (elapsed > 0) {
            // E.g. 3000 more bytes over 1500 ms gives 3000 * 1000 / 1500 = 2000 B/s; a total that
            // fell counts as zero.
            uploadSpeed = (upload - lastUpload).coerceAtLeast(0L) * 1000L / elapsed
            downloadSpeed = (download - lastDownload).coerceAtLeast(0L) * 1000L / elapsed
            lastUpload = upload
            lastDownload = download
            lastTime = now
        }
        currentProxyName = CoreBridge.selectedProxyName
    }

    fun formatSpeed(bytes: Long): String {
        if (bytes < 1024L) return "$bytes B"
        var value = bytes / 1024.0
        for (unit in listOf("KB", "MB")) {
            // E.g. 1536 bytes gives "1.5 KB"; a value of 1024 MB or more falls through to GB.
            if (value < 1024.0) return String.format(Locale.ROOT, "%.1f %s", value, unit)
            value /= 1024.0
        }
        return String.format(Locale.ROOT, "%.1f GB", value)
    }
}
