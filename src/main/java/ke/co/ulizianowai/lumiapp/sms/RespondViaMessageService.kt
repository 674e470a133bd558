package ke.co.ulizianowai.lumiapp.sms

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Handles "respond via message" requests: sends the given text to the recipient named in the
 * intent data, then stops itself.
 */
class RespondViaMessageService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Drops the URI scheme, e.g. "smsto:0712345678" gives "0712345678".
        val recipient = intent?.data?.schemeSpecificPart
        val body = intent?.getStringExtra(Intent.EXTRA_TEXT)
        if (!recipient.isNullOrBlank() && !body.isNullOrBlank()) {
            val address = SmsRepository.normalizeAddress(recipient)
            SmsSender.send(applicationContext, address, body, isLumi = address == "Lumi")
        }
        // Stops only if no newer start request arrived. NOT_STICKY means no restart with a null
        // intent.
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
