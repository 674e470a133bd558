package ke.co.ulizianowai.lumiapp.lumi

import LumiServer
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.AppHost
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.TestServer
import ke.co.ulizianowai.lumiapp.sms.LumiSessionCache
import ke.co.ulizianowai.lumiapp.sms.NetworkStateHolder
import ke.co.ulizianowai.lumiapp.sms.ThreadFragment
import ke.co.ulizianowai.lumiapp.waitUntil
import org.junit.Before

/** Signed in through the stand-in, the app the default SMS app, its SMS store empty. */
abstract class LumiHost : AppHost() {
    lateinit var activity: MainActivity

    @Before
    fun signIn() {
        TestServer.reset()
        holdSmsRole()
        useSmsStore()
        TestServer.signIn()
    }

    /** Starts the app and opens Uliza Lumi from the inbox, online or not. */
    fun openLumi(online: Boolean = true): ThreadFragment {
        activity = launch().get()
        idle()
        NetworkStateHolder.isOnline = online
        activity.findViewById<View>(R.id.lumiFab).performClick()
        idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<ThreadFragment>().single()
    }

    /** Gives requests in flight half a second to finish, as a user would before typing. */
    fun settle() = repeat(25) { idle(); Thread.sleep(20) }

    fun ThreadFragment.send(text: String) {
        requireView().findViewById<EditText>(R.id.messageInput).setText(text)
        requireView().findViewById<View>(R.id.sendButton).performClick()
        idle()
    }

    /** The thread's bubbles, oldest first. */
    fun ThreadFragment.bubbles(): List<String> =
        requireView().findViewById<RecyclerView>(R.id.messageList).rows().mapNotNull { it.text(R.id.messageText) }

    /** The server's active chat of the signed-in account. */
    fun serverChat(): LumiServer.Chat = LumiServer.findAccount("wanjiku").let { it.chats[it.activeChat]!! }

    /** Waits until the thread has synced the server's active chat. */
    fun awaitSynced() = waitUntil {
        LumiSessionCache.getRemoteMessages(app).map { it.timestamp } == serverChat().history.map { it["ts"] }
    }

    /** Waits until the thread shows a bubble matching [match]. */
    fun ThreadFragment.awaitBubble(match: (String) -> Boolean) = waitUntil { bubbles().any(match) }
}
