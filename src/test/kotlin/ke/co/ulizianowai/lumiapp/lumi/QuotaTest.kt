/*
 * Checks the payment modal that opens when the free questions are used up, or that opens from the
 * billing menu. The tests find the modal by its fragment tag in the thread's child fragment
 * manager and read the bundle names on each tab. They drive the payment through the server's
 * payments map. passSeconds advances the clock so the modal's status checks move on, and waitUntil
 * holds each assertion until the UI has caught up.
 */
package ke.co.ulizianowai.lumiapp.lumi

import LumiServer
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.settings.AppPreferences
import ke.co.ulizianowai.lumiapp.settings.LumiSendMode
import ke.co.ulizianowai.lumiapp.sms.ThreadFragment
import ke.co.ulizianowai.lumiapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuotaTest : LumiHost() {

    /**
     * Null until the modal fragment is attached. Tests wait for it to become non-null, and after a
     * successful payment for it to become null again.
     */
    private fun ThreadFragment.modal(): View? =
        childFragmentManager.findFragmentByTag("PaymentModalFragment")?.view

    private fun View.bundleNames(): List<String?> {
        val list = findViewById<RecyclerView>(R.id.bundleList)
        // Bundles fill in asynchronously, including after a tab switch, so the list must be
        // visible before its rows are read.
        waitUntil { list.isVisible }
        return list.rows().map { it.text(R.id.bundleName) }
    }

    @Test
    fun pastTheFreeQuestionsPaymentFailsUntilPaidThenTheQuestionIsResent() {
        // With zero free questions, the very first question is refused and the modal opens in its
        // place.
        LumiServer.freeQuestions = 0
        AppPreferences.setLumiSendMode(app, LumiSendMode.DATA)
        val thread = openLumi()
        thread.send("Nipande nini mwezi huu Meru?")
        waitUntil { thread.modal() != null }
        val modal = thread.modal()!!

        // Builds the expected renewal time from the account's freeRenewsAt, formatted with the
        // device's time format just as the subtitle formats it.
        val renews = DateFormat.getTimeFormat(app).format(Date(LumiServer.findAccount("wanjiku").freeRenewsAt))
        assertEquals("Your free questions renew at $renews. Buy a bundle to keep asking now.", modal.text(R.id.subtitleText))
        assertEquals(listOf("24 Hours Access", "1 Week Access", "1 Month Access"), modal.bundleNames())
        modal.findViewById<View>(R.id.tabSms).performClick()
        assertEquals(listOf("50 SMS", "200 SMS", "1000 SMS"), modal.bundleNames())
        modal.findViewById<View>(R.id.tabWeb).performClick()
        // Picks the first web bundle before entering a phone number.
        modal.findViewById<RecyclerView>(R.id.bundleList).rows()[0].performClick()
        // A number with a digit too many is refused, not cut to a valid one.
        modal.findViewById<EditText>(R.id.phoneInput).setText("+254 712 345 6789")
        modal.findViewById<View>(R.id.payButton).performClick()
        assertEquals(app.getString(R.string.payment_modal_invalid_phone), ShadowToast.getTextOfLatestToast())
        // A local ten-digit number, with spaces, that the modal accepts.
        modal.findViewById<EditText>(R.id.phoneInput).setText("0712 345 678")

        modal.findViewById<View>(R.id.payButton).performClick()
        waitUntil { modal.text(R.id.statusText) == "Check your phone and enter your M-Pesa PIN." }
        // Each pass of one second lets the modal check the payment again. The failure text appears
        // once the server reports this first payment as "failed".
        waitUntil { passSeconds(1); modal.text(R.id.statusText) == "The payment didn't go through. Please try again." }
        assertEquals("failed", LumiServer.payments.values.single().status)

        // The retry adds a second payment entry, so the map then holds two.
        modal.findViewById<View>(R.id.payButton).performClick()
        waitUntil { LumiServer.payments.size == 2 }
        // The test completes the pending payment by hand. The modal then closes, and the held
        // question is sent again, its answer echoing it.
        LumiServer.payments.values.single { it.status == "pending" }.status = "completed"
        waitUntil { passSeconds(1); thread.modal() == null }
        thread.awaitBubble { it.startsWith("You asked: \"Nipande nini mwezi huu Meru?\"") }
    }

    @Test
    fun theBillingMenuOpensTheModalOnItsOwn() {
        val thread = openLumi()
        // Opened without a refused question, the modal shows a generic title and subtitle, and the
        // web bundles are shown first.
        thread.menu(R.id.action_billing)
        val modal = thread.modal()!!
        assertEquals("Buy a bundle", modal.text(R.id.titleText))
        assertEquals("Pick a bundle and pay with M-Pesa.", modal.text(R.id.subtitleText))
        assertEquals(listOf("24 Hours Access", "1 Week Access", "1 Month Access"), modal.bundleNames())
    }
}
