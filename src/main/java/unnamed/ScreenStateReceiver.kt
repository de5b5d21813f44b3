package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Screen off pauses the once-a-second notification refresh; screen on resumes it. */
class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> {
                VpnPlugin.notificationJob?.cancel()
                VpnPlugin.notificationJob = null
            }
            Intent.ACTION_SCREEN_ON -> VpnPlugin.restartNotificationJob()
        }
    }
}
