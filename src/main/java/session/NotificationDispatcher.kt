/*
 * Shows a text as a system notification that is dismissed on tap, using a new channel id from
 * NotificationChannels on each call. On Android O and later that channel is created first. The
 * same id, parsed as a number, becomes the notification id, so the channel id must be numeric
 * text.
 */
package session

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import notifications.NotificationChannels

/**
 * Posts a pending account notification as a system notification.
 */
object NotificationDispatcher {

    private const val CHANNEL_NAME = "Account"

    fun dispatch(context: Context, text: String) {
        val channelId = NotificationChannels.nextChannelId()
        // Channels exist only from API 26; NotificationCompat ignores the channel id on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(channelId.toInt(), notification)
    }
}
