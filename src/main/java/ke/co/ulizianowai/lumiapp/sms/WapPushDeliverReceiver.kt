package ke.co.ulizianowai.lumiapp.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Android grants the default-SMS role only to an app with a WAP_PUSH_DELIVER receiver; MMS is not handled, so the push is ignored. */
class WapPushDeliverReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) = Unit
}
