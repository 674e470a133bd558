package ke.co.ulizianowai.lumiapp.sms

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import ke.co.ulizianowai.lumiapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewMessageTest : SmsTestHost() {

    @Test
    fun recipientsTypedOrPickedOpenTheThreadAndAGroupSendsOneSmsEach() {
        contacts.people["0711000001"] = "Amina Wanjiru"
        contacts.people["0722000002"] = "Otieno"
        val activity = launch().get()
        fun top() = activity.supportFragmentManager.fragments.last().requireView()
        activity.findViewById<View>(R.id.newMessageFab).performClick()
        idle()
        val form = top()
        val to = form.findViewById<EditText>(R.id.toInput)
        val error = form.findViewById<TextView>(R.id.errorText)
        fun next() { form.findViewById<View>(R.id.continueButton).performClick(); idle() }

        next()
        assertEquals("Enter at least one recipient", error.text.toString())
        to.setText("0711000001, 12345")
        next()
        assertEquals("Enter a valid phone number", error.text.toString())
        assertEquals(View.VISIBLE, error.visibility)

        to.setText("0711000001")
        next()
        assertEquals("Amina Wanjiru", top().findViewById<TextView>(R.id.toolbarTitleText).text.toString())
        activity.onBackPressedDispatcher.onBackPressed()
        idle()

        form.findViewById<View>(R.id.pickContactButton).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.data)
        shadowOf(activity).receiveResult(
            pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/phones/0722000002")),
        )
        idle()
        assertEquals("0711000001, 0722000002", to.text.toString())
        next()
        val thread = top()
        assertEquals("2 recipients", thread.findViewById<TextView>(R.id.toolbarTitleText).text.toString())
        thread.findViewById<EditText>(R.id.messageInput).setText("Mkutano ni saa tatu")
        thread.findViewById<View>(R.id.sendButton).performClick()
        idle()
        assertEquals(listOf("0711000001", "0722000002"), sms.rows("body = 'Mkutano ni saa tatu'").map { it["address"] })
        assertEquals("0722000002", shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams.destinationAddress)
    }
}
