package ke.co.ulizianowai.lumiapp.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Receives SMS_DELIVER, which Android only broadcasts to the default SMS app. Stores the incoming
 * message through [SmsRepository], announces it locally and posts a notification.
 */
class SmsDeliverReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isNullOrEmpty()) return

        // Parts of a multipart message share one sender, so the first part's address is used and
        // the bodies are joined in order.
        val rawAddress = messages[0].originatingAddress ?: return
        val address = SmsRepository.normalizeAddress(rawAddress)
        val body = messages.joinToString(separator = "") { it.messageBody.orEmpty() }
        // Time of receipt on this device, not the time carried in the message.
        val timestamp = System.currentTimeMillis()

        SmsRepository.insertIncoming(context, address, body, timestamp)
        // Sent after the insert so observers that refresh see the stored message.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(SmsReceiver.ACTION_NEW_MESSAGE))
        SmsNotifier.notifyNewMessage(context, address, address, body)
    }
}
