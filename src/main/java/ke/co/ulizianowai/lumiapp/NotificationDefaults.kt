/*
 * Holds the shared vibration pattern, sound and audio attributes for notifications, and builds a
 * high-importance channel from them. configureChannel combines vibrationPattern, getSoundUri and
 * getAudioAttributes, then registers the channel with the system NotificationManager.
 */
package ke.co.ulizianowai.lumiapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri

object NotificationDefaults {
    /**
     * Alternating off and on durations in milliseconds: no delay, vibrate 250, pause 150, vibrate
     * 250.
     */
    val vibrationPattern = longArrayOf(0, 250, 150, 250)

    fun getSoundUri(): Uri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    fun getAudioAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }

    fun configureChannel(
        context: Context,
        channelId: String,
        channelName: String
    ) {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channel =
            NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            )

        channel.description = "Lumi $channelName notifications"

        channel.enableVibration(true)
        channel.vibrationPattern = vibrationPattern

        channel.setSound(
            getSoundUri(),
            getAudioAttributes()
        )

        channel.setShowBadge(true)

        // If a channel with this ID already exists, the system keeps the user's existing sound and
        // vibration settings instead of applying these.
        manager.createNotificationChannel(channel)
    }
}
