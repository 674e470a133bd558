/*
 * Builds and posts one notification per incoming message, unless the thread is on screen, the
 * sender is blocked or notification permission is missing. It sets up the channel before each post
 * and gives the notification a tap intent that opens MainActivity at the sender's thread. The
 * address hash keys both the PendingIntent and the notification id. Later messages from the same
 * sender therefore replace the earlier notification rather than stacking.
 */
package ke.co.ulizianowai.lumiapp.sms

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.NotificationDefaults
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.settings.AppPreferences

/**
 * Posts a local notification for a newly-received incoming message -- shared by both the
 * default-SMS-app path ([SmsDeliverReceiver]) and the passive-observer path ([SmsReceiver]).
 *
 * Suppresses itself when the conversation is already visible on-screen ([ActiveThreadTracker])
 * or the address is blocked.
 */
object SmsNotifier {

    /**
     * Channel id passed to NotificationDefaults.configureChannel and to the builder; both must use
     * the same value.
     */
    private const val CHANNEL_ID = "sms_messages_v2"

    fun notifyNewMessage(context: Context, address: String, displayName: String, body: String) {
        // Compared with the already-normalized address, so callers must pass it in the same form
        // ActiveThreadTracker stores.
        if (ActiveThreadTracker.visibleAddress == address) return
        if (AppPreferences.isBlocked(context, address)) return

        // From Android 13 posting needs the runtime permission; without it the message is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels only exist from Android 8, so older versions skip the setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationDefaults.configureChannel(context, CHANNEL_ID, "Messages")
        }

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_OPEN_THREAD_ADDRESS, address)
        }
        // The request code keeps PendingIntents for different senders apart, since intents that
        // differ only in extras would otherwise match the same one.
        val pendingIntent = PendingIntent.getActivity(
            context, address.hashCode(), openIntent, PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_lumi_notification)
            .setContentTitle(displayName)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSound(NotificationDefaults.getSoundUri())
            .setVibrate(NotificationDefaults.vibrationPattern)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // A fixed id per address makes a newer message from that sender replace its earlier
        // notification.
        manager.notify(address.hashCode(), notification)
    }
}
