/*
 * Robolectric tests of the Chats screen, opened from the Lumi thread's menu: listing chats,
 * starting a new one, switching back, renaming and deleting. The thread sends over data. The chat
 * list, its titles and deletions come from server calls, so each step waits for the result before
 * asserting. The last test also checks the chat titles LumiServer stores after the UI changes.
 */
package ke.co.ulizianowai.lumiapp.lumi

import LumiServer
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.api.ChatSessionApi
import ke.co.ulizianowai.lumiapp.api.LumiMessageApi
import ke.co.ulizianowai.lumiapp.chats.ChatsFragment
import ke.co.ulizianowai.lumiapp.settings.AppPreferences
import ke.co.ulizianowai.lumiapp.settings.LumiSendMode
import ke.co.ulizianowai.lumiapp.sms.ThreadFragment
import ke.co.ulizianowai.lumiapp.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatsTest : LumiHost() {

    /** Opens Chats from the thread's menu and gives its rows once loaded. */
    private fun ThreadFragment.openChats(): ChatsFragment {
        menu(R.id.action_chats)
        // single fails if no Chats screen was added or if more than one is present.
        val chats = this@ChatsTest.activity.supportFragmentManager.fragments.filterIsInstance<ChatsFragment>().single()
        // The list becomes visible once the sessions have loaded.
        waitUntil { chats.sessionList().isVisible }
        return chats
    }

    private fun ChatsFragment.sessionList() = requireView().findViewById<RecyclerView>(R.id.sessionList)
    /**
     * Gives the titles in row order, after a full layout of the list.
     */
    private fun ChatsFragment.titles() = sessionList().rows().map { it.text(R.id.titleText) }

    @Test
    fun chatsListsSwitchesAndStartsANewChatThatItsFirstQuestionTitles() {
        AppPreferences.setLumiSendMode(app, LumiSendMode.DATA)
        val thread = openLumi()
        thread.send("Mbolea bora ya chai ni ipi?")
        awaitSynced()

        thread.openChats().menu(R.id.action_new_chat)
        // A new chat leaves the thread showing and empty.
        waitUntil { thread.isVisible && thread.bubbles().isEmpty() }
        settle()
        thread.send("Bei ya maziwa Eldoret leo?")
        awaitSynced()
        // The title is the first question with its question mark dropped: "Bei ya maziwa Eldoret
        // leo?" becomes "Bei ya maziwa Eldoret leo".
        assertEquals("Bei ya maziwa Eldoret leo", serverChat().title)

        val chats = thread.openChats()
        // The newest chat comes first and is marked active. The earlier chat keeps the default
        // title New Conversation.
        assertEquals(listOf("Bei ya maziwa Eldoret leo", "New Conversation"), chats.titles())
        assertTrue(chats.sessionList().rows()[0].findViewById<View>(R.id.activePill).isVisible)
        // Tapping the older chat switches the thread back to it and shows its first message.
        chats.sessionList().rows()[1].performClick()
        waitUntil { thread.isVisible }
        awaitSynced()
        assertEquals("Mbolea bora ya chai ni ipi?", thread.bubbles().first())
    }

    @Test
    fun chatsRenameRefusesAnEmptyNameAndDeletes() {
        // Two chats are made through the APIs before the UI opens. The later chat ends up as row
        // 0, and the earlier one keeps the default title.
        runBlocking {
            LumiMessageApi.sendMessage(app, "Kilimo cha parachichi", "", false)
            ChatSessionApi.createNewChat(app)
            LumiMessageApi.sendMessage(app, "Ratiba ya SGR Nairobi", "", false)
        }
        val chats = openLumi().openChats()
        chats.sessionList().rows()[0].performLongClick()
        chats.menu(R.id.action_rename)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Walks the dialog's view tree level by level and takes the first EditText it finds.
        val input = generateSequence(listOf(dialog.window!!.decorView)) { views ->
            views.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) }.ifEmpty { null }
        }.flatten().filterIsInstance<EditText>().first()
        // A blank name is refused with a toast, and the dialog stays open.
        input.setText("   ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Enter a name for the chat", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        input.setText("Safari za SGR")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { chats.titles() == listOf("Safari za SGR", "New Conversation") }

        chats.sessionList().rows()[1].performLongClick()
        chats.menu(R.id.action_delete)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        // The title counts the chats selected by the long click.
        assertEquals("Delete 1 chat?", shadowOf(confirm).title)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { chats.titles() == listOf("Safari za SGR") }
        // The rename and the delete both reach the server, which keeps only the renamed chat.
        assertEquals(listOf("Safari za SGR"), LumiServer.findAccount("wanjiku").chats.values.map { it.title })
    }
}
