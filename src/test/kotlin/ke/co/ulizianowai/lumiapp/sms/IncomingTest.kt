package ke.co.ulizianowai.lumiapp.sms

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.TestServer
import ke.co.ulizianowai.lumiapp.settings.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingTest : SmsTestHost() {

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun asDefaultAppAnIncomingSmsIsStoredRefreshesTheScreensAndItsNotificationOpensTheThread() {
        holdSmsRole()
        val controller = launch()
        val activity = controller.get()
        app.sendBroadcast(smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "0711000001", "Habari yako?"))
        idle()
        assertEquals("1", sms.rows("body = 'Habari yako?' AND address = '0711000001' AND read = 0").single()["type"])
        val inbox = activity.findViewById<RecyclerView>(R.id.conversationList).rows()
        assertEquals("Habari yako?", inbox[1].text(R.id.snippetText))
        val notification = notifications.single()
        assertEquals("0711000001", notification.extras.getString("android.title"))
        assertEquals("Habari yako?", notification.extras.getString("android.text"))

        notification.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        controller.newIntent(tap)
        idle()
        val thread = activity.supportFragmentManager.fragments.last().requireView()
        assertEquals("0711000001", thread.findViewById<TextView>(R.id.toolbarTitleText).text.toString())
        val list = thread.findViewById<RecyclerView>(R.id.messageList)
        assertEquals(listOf("[Today]", "Habari yako?"), list.chat())

        app.sendBroadcast(smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "0711000001", "Uko wapi sasa?"))
        idle()
        assertEquals(listOf("[Today]", "Habari yako?", "Uko wapi sasa?"), list.chat())
        assertEquals("Habari yako?", notifications.single().extras.getString("android.text"))

        // Started by the tap and then recreated, as when turned, the app keeps the one thread.
        val started = launch(tap).recreate()
        idle()
        assertEquals(1, started.get().supportFragmentManager.fragments.count { it is ThreadFragment })
    }

    @Test
    fun whileChatsHidesTheLumiThreadItsRepliesStayUnreadAndAreNotified() {
        TestServer.reset()
        TestServer.signIn()
        holdSmsRole()
        val activity = launch().get()
        activity.findViewById<View>(R.id.lumiFab).performClick()
        idle()
        activity.supportFragmentManager.fragments.filterIsInstance<ThreadFragment>().single().menu(R.id.action_chats)
        app.sendBroadcast(smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "20028", "Jibu kutoka Lumi"))
        idle()
        assertEquals("Jibu kutoka Lumi", notifications.single().extras.getString("android.text"))
        assertEquals("0", sms.rows("body = 'Jibu kutoka Lumi'").single()["read"])
    }

    @Test
    fun aBlockedSenderIsStoredButNeitherListedNorNotified() {
        AppPreferences.blockAddresses(app, listOf("0733000003"))
        val activity = launch().get()
        app.sendBroadcast(smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "0733000003", "WIN A PRIZE NOW"))
        idle()
        assertEquals(1, sms.rows("address = '0733000003'").size)
        assertTrue(notifications.isEmpty())
        assertEquals(listOf("Uliza Lumi"), activity.findViewById<RecyclerView>(R.id.conversationList).rows().map { it.text(R.id.nameText) })
    }

    @Test
    fun notAsDefaultAppOnlyTheShortcodeIsNotified() {
        app.sendBroadcast(smsIntent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "0711000001", "Habari"))
        idle()
        assertTrue(notifications.isEmpty())
        app.sendBroadcast(smsIntent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "20028", "Jibu kutoka Lumi"))
        idle()
        assertEquals("Jibu kutoka Lumi", notifications.single().extras.getString("android.text"))
        assertTrue(sms.rows().isEmpty())
    }

    @Test
    fun quickReplyFromTheDialerSendsTheTextToTheNumber() {
        val reply = Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:0711000001"))
            .putExtra(Intent.EXTRA_TEXT, "Niko kwa mkutano, nitakupigia")
        Robolectric.buildService(RespondViaMessageService::class.java, reply).create().startCommand(0, 1)
        val sent = shadowOf(app.getSystemService(android.telephony.SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("0711000001", sent.destinationAddress)
        assertEquals("Niko kwa mkutano, nitakupigia", sent.text)
        assertEquals("0711000001", sms.rows().single()["address"])
    }

    @Test
    fun smsAndSmstoIntentsOpenTheThreadForTheNumber() {
        sms.add("0711000001", "Tutaonana", System.currentTimeMillis())
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("sms:0711000001?body=hi")))
        fun top() = controller.get().supportFragmentManager.fragments.last().requireView()
        assertEquals("0711000001", top().findViewById<TextView>(R.id.toolbarTitleText).text.toString())
        assertEquals("Tutaonana", top().findViewById<RecyclerView>(R.id.messageList).chat().last())

        controller.newIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:0722000002")))
        idle()
        assertEquals("0722000002", top().findViewById<TextView>(R.id.toolbarTitleText).text.toString())
    }
}
