/*
 * Posts a system notification for each reminder not seen in earlier calls, and keeps the keys
 * already seen in a SharedPreferences string set. Each call should pass the full current list,
 * because keys missing from it are dropped from the store; a reminder that disappears and later
 * returns is therefore notified again. The store is updated before the permission check, so
 * reminders that arrive while notifications are denied count as seen and are not posted later. A
 * tap on any of these notifications opens MainActivity with a flag asking it to show reminders.
 */
package ke.co.ulizianowai.lumiapp.reminders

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
import ke.co.ulizianowai.lumiapp.api.Reminder

object ReminderNotifier {
    private const val NOTIFIED_IDS = "notified_reminder_ids"
    private const val CHANNEL_ID = "reminders_v2"
    private const val EXTRA_OPEN_REMINDERS = "open_reminders"

    fun notifyNewReminders(context: Context, reminders: List<Reminder>) {
        if (reminders.isEmpty()) return
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("reminder_notifications", Context.MODE_PRIVATE)
        val activeIds = reminders.map { reminderKey(it) }.toSet()
        val notified = prefs.getStringSet(NOTIFIED_IDS, emptySet()).orEmpty()
        val newReminders = reminders.filter { reminderKey(it) !in notified }
        // Keep only keys still present in the current list, plus the newly seen ones.
        val pruned = notified.intersect(activeIds)
        // Example: with {a, b} stored and a list holding b and c, only c is new and the store
        // becomes {b, c}.
        prefs.edit().putStringSet(NOTIFIED_IDS, pruned + newReminders.map { reminderKey(it) }).apply()

        if (newReminders.isEmpty()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationDefaults.configureChannel(appContext, CHANNEL_ID, "Reminders")
        }
        val openApp = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_OPEN_REMINDERS, true)
        }
        // Request code 0 and the same intent are used for every reminder, so all of these
        // notifications share one PendingIntent.
        val contentIntent = PendingIntent.getActivity(
            appContext,
            0,
            openApp,
            PendingIntent.FLAG_IMMUTABLE,
        )

        for (reminder in newReminders) {
            val key = reminderKey(reminder)
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_lumi_notification)
                .setContentTitle("New reminder")
                .setContentText(reminder.message ?: reminder.task)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSound(NotificationDefaults.getSoundUri())
                .setVibrate(NotificationDefaults.vibrationPattern)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build()
            // The id comes from the key's hash, so a repeated key replaces its earlier
            // notification, and two different keys with the same hash also replace each other.
            manager.notify(key.hashCode(), notification)
        }
    }

    // Uses the server id when present, otherwise a composite of the visible fields.
    private fun reminderKey(reminder: Reminder): String =
        reminder.id
            ?: listOf(reminder.task, reminder.deliveredAt, reminder.message).joinToString("|")
}
