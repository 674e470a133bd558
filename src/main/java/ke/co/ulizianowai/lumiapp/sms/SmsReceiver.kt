package ke.co.ulizianowai.lumiapp.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Listens for SMS_RECEIVED broadcasts while Lumi is not the default SMS app.
 *
 * Only messages from Lumi's own address are handled here: they are announced locally so
 * observers can refresh, and a notification is posted.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        // As the default SMS app, incoming messages are handled by SmsDeliverReceiver.
        if (Telephony.Sms.getDefaultSmsPackage(context) == context.packageName) return

        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isNullOrEmpty()) return

        // Parts of a multipart message share one sender; bodies are joined in order.
        val rawAddress = messages[0].originatingAddress ?: return
        val address = SmsRepository.normalizeAddress(rawAddress)
        val body = messages.joinToString(separator = "") { it.messageBody.orEmpty() }

        // Only Lumi's messages are handled here. Nothing is stored; observers are told to refresh
        // and a notification is posted.
        if (address == "Lumi") {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION_NEW_MESSAGE))
            SmsNotifier.notifyNewMessage(context, address, "Lumi", body)
        }
    }

    companion object {
        /** Local broadcast sent when a new message arrives, so observers can refresh. */
        const val ACTION_NEW_MESSAGE = "ke.co.ulizianowai.lumiapp.NEW_SMS_MESSAGE"
    }
}
