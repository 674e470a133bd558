/*
 * Drives the Lumi thread end to end under Robolectric. Each test opens the thread through
 * openLumi, acts on its views, and waits on the server's active chat with awaitSynced or waitUntil
 * before asserting on bubbles, preferences or server state. The LumiHost setup runs before every
 * test, so each starts signed in, as the default SMS app, with an empty SMS store. Tests that need
 * data sending set the send mode in AppPreferences before opening the thread, and one test
 * switches to SMS partway through.
 */
package ke.co.ulizianowai.lumiapp.lumi

import android.content.ClipboardManager
import android.content.Intent
import android.telephony.SubscriptionManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.api.LumiMessageApi
import ke.co.ulizianowai.lumiapp.settings.AppPreferences
import ke.co.ulizianowai.lumiapp.settings.LumiSendMode
import ke.co.ulizianowai.lumiapp.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class LumiThreadTest : LumiHost() {

    @Test
    fun openingTheThreadSyncsTheActiveChatMergedWithItsSmsCopies() {
        // The welcome SMS is dated 600,000 ms (ten minutes) before the question, so in the merged
        // thread it sorts first.
        val asked = System.currentTimeMillis()
        sms.add("20028", "Karibu Uliza Lumi! Uliza swali lolote.", asked - 600_000, read = 1)
        sms.add("20028", "Bei ya mahindi Nakuru?", asked, type = 2, read = 1)
        // The same question is also posted to the server over data, so the server's active chat
        // holds it with an answer. The expected list below has three bubbles, not four, so the SMS
        // copy and the server copy of the question must merge into one bubble.
        runBlocking { LumiMessageApi.sendMessage(app, "Bei ya mahindi Nakuru?", "", false) }

        // awaitSynced waits until the cached remote timestamps equal the server history's, so the
        // bubbles are read only after the merge.
        val thread = openLumi()
        awaitSynced()
        // Only the text before the first newline of each bubble is compared.
        assertEquals(
            listOf("Karibu Uliza Lumi! Uliza swali lolote.", "Bei ya mahindi Nakuru?", "You asked: \"Bei ya mahindi Nakuru?\""),
            thread.bubbles().map { it.substringBefore('\n') },
        )
    }

    @Test
    fun theSendModePickerOffersDataOrASim() {
        // A single active SIM with subscription id 3 in slot index 0. The picker numbers slots
        // from 1, hence "slot 1".
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setCarrierName("Safaricom").setSimSlotIndex(0).buildSubscriptionInfo(),
        )
        val thread = openLumi()
        val button = thread.requireView().findViewById<TextView>(R.id.simSelectorButton)

        button.performClick()
        // ShadowDialog returns the most recently shown dialog, which is the picker just opened by
        // the tap.
        var picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Reads the picker's item labels in order through its list adapter.
        val options = picker.listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
        // Data comes first, then one entry for each active SIM.
        assertEquals(listOf("Internet (data)", "Safaricom — slot 1"), options)
        // Index 0 is data. The stored mode and the button's content description both follow the
        // pick.
        shadowOf(picker.listView).performItemClick(0)
        assertEquals(LumiSendMode.DATA, AppPreferences.getLumiSendMode(app))
        assertEquals("Sending over data", button.contentDescription)

        button.performClick()
        picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Index 1 is the only SIM. The mode becomes SMS, and that SIM's subscription id 3 is
        // stored as the preferred one for the thread keyed "Lumi".
        shadowOf(picker.listView).performItemClick(1)
        assertEquals(LumiSendMode.SMS, AppPreferences.getLumiSendMode(app))
        assertEquals(3, AppPreferences.getPreferredSubscriptionIdForThread(app, "Lumi"))
        // In SMS mode the button shows the one-based slot: slot index 0 gives "1".
        assertEquals("1", button.text.toString())
    }

    @Test
    fun theNewestAnswerCanBeLikedDislikedCopiedAndShared() {
        // Data mode makes the question reach the server, so an answer with actions is synced back.
        AppPreferences.setLumiSendMode(app, LumiSendMode.DATA)
        val thread = openLumi()
        thread.send("Dawa ya viwavi jeshi ni gani?")
        awaitSynced()
        // The last row is the newest answer. The end of this test checks that only the newest
        // message keeps its action buttons.
        val answer = thread.requireView().findViewById<RecyclerView>(R.id.messageList).rows().last()

        // Like and then dislike are each confirmed by polling the server's feedback field. The
        // second tap replaces the first value rather than adding to it.
        answer.findViewById<View>(R.id.actionLike).performClick()
        waitUntil { serverChat().feedback == "like" }
        answer.findViewById<View>(R.id.actionDislike).performClick()
        waitUntil { serverChat().feedback == "dislike" }

        answer.findViewById<View>(R.id.actionCopy).performClick()
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied text starts with the echoed question and still holds the "**" markers. The
        // copied text doubles as the failure message.
        assertTrue(copied, copied.startsWith("You asked: \"Dawa ya viwavi jeshi ni gani?\"") && "**Key terms:**" in copied)
        // Forward starts a chooser that wraps an intent whose EXTRA_TEXT is exactly the copied
        // text.
        answer.findViewById<View>(R.id.actionForward).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(copied, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // A follow-up by SMS is the newest message now, so the answer loses its actions at once.
        AppPreferences.setLumiSendMode(app, LumiSendMode.SMS)
        // There is no awaitSynced after this send. The rows are read straight after send's idle,
        // so the actions must disappear without waiting on the server.
        thread.send("Na bei yake ni ngapi?")
        val rows = thread.requireView().findViewById<RecyclerView>(R.id.messageList).rows()
        // A row without a messageActions view gives null, and null counts as hidden.
        assertFalse(rows.any { it.findViewById<View>(R.id.messageActions)?.isVisible == true })
    }

    @Test
    fun editingTheLastQuestionReplacesItAndItsAnswerTwiceAtMost() {
        // Editing is tested in data mode, so each edit is sent to and synced from the server.
        AppPreferences.setLumiSendMode(app, LumiSendMode.DATA)
        val thread = openLumi()
        thread.send("Bei ya sukari Kisumu?")
        awaitSynced()

        val list = thread.requireView().findViewById<RecyclerView>(R.id.messageList)
        // Finds the row whose text equals the question exactly and long-presses its text view.
        // This opens the popup that pickFromPopup and popupItems then read.
        fun longPress(question: String) = list.rows().first { it.text(R.id.messageText) == question }
            .findViewById<View>(R.id.messageText).performLongClick()
        longPress("Bei ya sukari Kisumu?")
        pickFromPopup(R.id.action_edit)
        // Choosing edit shows the banner and prefills the input with the old question.
        assertTrue(thread.requireView().findViewById<View>(R.id.editBanner).isVisible)
        assertEquals("Bei ya sukari Kisumu?", thread.requireView().findViewById<EditText>(R.id.messageInput).text.toString())

        // A send while editing replaces the question and its answer. Afterwards the thread holds
        // exactly two bubbles, the new question and its answer, and neither old bubble remains.
        thread.send("Bei ya sukari Mombasa?")
        awaitSynced()
        assertEquals(
            listOf("Bei ya sukari Mombasa?", "You asked: \"Bei ya sukari Mombasa?\""),
            thread.bubbles().map { it.substringBefore('\n') },
        )

        // A second edit of the replacement is still allowed.
        longPress("Bei ya sukari Mombasa?")
        pickFromPopup(R.id.action_edit)
        thread.send("Bei ya sukari Nakuru?")
        awaitSynced()
        longPress("Bei ya sukari Nakuru?")
        // After two edits the edit item is no longer offered, so a question can be edited at most
        // twice.
        assertFalse(R.id.action_edit in popupItems())
    }
}
