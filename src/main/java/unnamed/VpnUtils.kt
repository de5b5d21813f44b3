/*
 * Builds the app's notifications on one low-importance channel: postNotification posts a
 * dismissible notice under NOTIFICATION_ID, and startForeground puts a tunnel service in the
 * foreground with an ongoing notification under FOREGROUND_ID. Each id is fixed, so every call
 * replaces the earlier notification of its kind.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import net.dxmax.app.tv.R

object VpnUtils {
    // 与 handleStartService 里取消的通知 id 一致。
    const val NOTIFICATION_ID = 8601
    const val FOREGROUND_ID = 1
    private const val CHANNEL_ID = "vpn"

    /**
     * Creates the channel before every build; creating an existing channel again is allowed, so no
     * first-use check is needed.
     */
    private fun notification(context: Context, title: String, text: String): Notification.Builder {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(title)
            .setContentText(text)
    }

    /** Posts (or replaces) the app's notice to the user. */
    fun postNotification(title: String, body: String) {
        val ctx = AppContextHolder.get()
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION_ID, notification(ctx, title, body).setAutoCancel(true).build())
    }

    /** Shows or updates a tunnel service's foreground notification. */
    fun startForeground(service: Service, title: String, content: String) {
        service.startForeground(FOREGROUND_ID, notification(service, title, content).setOngoing(true).build())
    }
}
