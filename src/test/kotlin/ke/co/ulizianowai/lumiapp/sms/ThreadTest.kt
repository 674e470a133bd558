package ke.co.ulizianowai.lumiapp.sms

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ThreadTest : SmsTestHost() {

    private val now = System.currentTimeMillis()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun fillStore() {
        contacts.people["0711000001"] = "Amina Wanjiru"
        sms.add("0711000001", "Karibu nyumbani", now - 2_000)
        sms.add("0722000002", "Ulipata pesa?", now - 1_000)
        controller = launch()
    }

    /** Taps the inbox row of [name] and gives the thread's view. */
    private fun open(name: String): View {
        activity.findViewById<RecyclerView>(R.id.conversationList).rows()
            .first { it.text(R.id.nameText) == name }.performClick()
        idle()
        return activity.supportFragmentManager.fragments.last().requireView()
    }

    private fun View.send(text: String) {
        findViewById<EditText>(R.id.messageInput).setText(text)
        findViewById<View>(R.id.sendButton).performClick()
        idle()
    }

    private fun View.chat() = findViewById<RecyclerView>(R.id.messageList).chat()
    private fun typeOf(body: String) = sms.rows("body = '$body'").single()["type"]
    private val radio get() = shadowOf(app.getSystemService(SmsManager::class.java))

    @Test
    fun sendingStoresTheMessageSendsItAndTheSentResultMarksIt() {
        val thread = open("Amina Wanjiru")
        thread.send("Niko njiani")
        assertEquals("4", typeOf("Niko njiani"))
        val sent = radio.lastSentTextMessageParams
        assertEquals("0711000001", sent.destinationAddress)
        assertEquals("Niko njiani", sent.text)
        assertEquals("Niko njiani", thread.chat().last())
        sent.sentIntent.send(app, Activity.RESULT_OK, null)
        idle()
        assertEquals("2", typeOf("Niko njiani"))

        // An emoji makes the text Unicode, which one SMS holds only 70 characters of.
        val withEmoji = "Tutaonana kesho asubuhi \uD83D\uDE0A " + "tafadhali usichelewe. ".repeat(3).trim()
        thread.send(withEmoji)
        assertEquals(withEmoji, radio.lastSentMultipartTextMessageParams.parts.joinToString(""))

        val long = "Tafadhali nitumie ripoti ya mauzo ya wiki hii. ".repeat(5).trim()
        thread.send(long)
        val parts = radio.lastSentMultipartTextMessageParams
        assertTrue(parts.parts.size > 1)
        assertEquals(long, parts.parts.joinToString(""))
        parts.sentIntents.forEach { it.send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null) }
        idle()
        assertEquals("5", typeOf(long))
        assertEquals("Message failed to send", ShadowToast.getTextOfLatestToast())
        controller.pause().resume()
        val bubble = thread.findViewById<RecyclerView>(R.id.messageList).rows().last()
        assertEquals(long, bubble.text(R.id.messageText))
        assertEquals(View.VISIBLE, bubble.findViewById<View>(R.id.failedLabel).visibility)
    }

    private fun action(thread: View, id: Int) {
        thread.findViewById<RecyclerView>(R.id.messageList).rows().last()
            .findViewById<View>(R.id.messageText).performLongClick()
        pickFromPopup(id)
    }

    @Test
    fun messageActionsCopyForwardAndDeleteOnlyAsDefaultApp() {
        val thread = open("Amina Wanjiru")
        action(thread, R.id.action_copy)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("Karibu nyumbani", clip.getItemAt(0).text.toString())

        action(thread, R.id.action_delete)
        assertEquals(app.getString(R.string.message_delete_requires_default_app), ShadowToast.getTextOfLatestToast())
        assertEquals(1, sms.rows("address = '0711000001'").size)
        holdSmsRole()
        action(thread, R.id.action_delete)
        assertEquals(0, sms.rows("address = '0711000001'").size)
        assertEquals(emptyList<String>(), thread.chat())

        val other = open("0722000002")
        action(other, R.id.action_forward)
        val forward = activity.supportFragmentManager.fragments.last().requireView()
        assertEquals("Forward message", forward.findViewById<Toolbar>(R.id.toolbar).title.toString())
        forward.findViewById<EditText>(R.id.toInput).setText("0733000003")
        forward.findViewById<View>(R.id.continueButton).performClick()
        idle()
        val target = activity.supportFragmentManager.fragments.last().requireView()
        assertEquals("0733000003", target.findViewById<TextView>(R.id.toolbarTitleText).text.toString())
        assertEquals("Ulipata pesa?", target.findViewById<EditText>(R.id.messageInput).text.toString())
    }

    @Test
    fun toolbarCallsOpensTheContactAndKeepsTheSimChosenPerThread() {
        val thread = open("Amina Wanjiru")
        val toolbar = thread.findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.action_call, 0)
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0711000001", dial.data.toString())
        toolbar.performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.android.contacts/contacts/lookup/key0711000001/7", view.data.toString())

        val subs = app.getSystemService(SubscriptionManager::class.java)
        shadowOf(subs).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(11).setCarrierName("Safaricom").setSimSlotIndex(0).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(12).setCarrierName("Airtel").setSimSlotIndex(1).buildSubscriptionInfo(),
        )
        controller.pause().resume()
        val sim = thread.findViewById<TextView>(R.id.simSelectorButton)
        assertEquals(View.VISIBLE, sim.visibility)
        assertEquals("1", sim.text.toString())
        sim.performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        picker.listView.performItemClick(null, 1, 1L)
        idle()
        assertEquals("2", sim.text.toString())
        thread.send("Tuma kwa Airtel")
        assertEquals("Tuma kwa Airtel", shadowOf(SmsManager.getSmsManagerForSubscriptionId(12)).lastSentTextMessageParams.text)

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("1", open("0722000002").findViewById<TextView>(R.id.simSelectorButton).text.toString())
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals("2", open("Amina Wanjiru").findViewById<TextView>(R.id.simSelectorButton).text.toString())
    }
}
