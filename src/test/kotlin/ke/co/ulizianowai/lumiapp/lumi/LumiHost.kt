package ke.co.ulizianowai.lumiapp.lumi

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import LumiServer
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.TestServer
import ke.co.ulizianowai.lumiapp.sms.LumiSessionCache
import ke.co.ulizianowai.lumiapp.sms.NetworkStateHolder
import ke.co.ulizianowai.lumiapp.sms.ThreadFragment
import ke.co.ulizianowai.lumiapp.waitUntil
import java.time.Duration
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's SMS store at content://sms, as far as the Lumi thread reads and writes it. */
class LumiSmsStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, " +
            "body TEXT, date INTEGER, type INTEGER DEFAULT 1, read INTEGER DEFAULT 0)")
        return true
    }

    private fun where(uri: Uri, s: String?) = listOfNotNull(
        uri.lastPathSegment?.takeIf { it.all(Char::isDigit) }?.let { "_id = $it" }, s?.let { "($it)" },
    ).joinToString(" AND ").ifEmpty { null }

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        db.query("sms", p, where(uri, s), a, null, null, o)
    override fun insert(uri: Uri, v: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("sms", null, v))
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = db.update("sms", v, where(uri, s), a)
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = db.delete("sms", where(uri, s), a)
    override fun getType(uri: Uri): String? = null

    /** A message from (type 1) or to (type 2) [address]. */
    fun add(address: String, body: String, date: Long, type: Int) {
        db.insert("sms", null, ContentValues().apply {
            put("address", address); put("body", body); put("date", date); put("type", type); put("read", 1)
        })
    }
}

/** Signed in through the stand-in, the app the default SMS app, its SMS store empty. */
abstract class LumiHost {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity
    lateinit var sms: LumiSmsStore

    @Before
    fun signIn() {
        TestServer.reset()
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        sms = Robolectric.setupContentProvider(LumiSmsStore::class.java, "sms")
        TestServer.signIn()
    }

    /** Starts the app and opens Uliza Lumi from the inbox, online or not. */
    fun openLumi(online: Boolean = true): ThreadFragment {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        NetworkStateHolder.isOnline = online
        activity.findViewById<View>(R.id.lumiFab).performClick()
        idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<ThreadFragment>().single()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper's clock run [seconds] on, running what falls due. */
    fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun ThreadFragment.send(text: String) {
        requireView().findViewById<EditText>(R.id.messageInput).setText(text)
        requireView().findViewById<View>(R.id.sendButton).performClick()
        idle()
    }

    /** Every row of a list, laid out. */
    fun RecyclerView.rows(): List<View> {
        idle()
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 100_000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    /** The thread's bubbles, oldest first. */
    fun ThreadFragment.bubbles(): List<String> =
        requireView().findViewById<RecyclerView>(R.id.messageList).rows().mapNotNull { it.text(R.id.messageText) }

    /** The server's active chat of the signed-in account. */
    fun serverChat(): LumiServer.Chat = LumiServer.findAccount("wanjiku").let { it.chats[it.activeChat]!! }

    /** Waits until the thread has synced the server's active chat. */
    fun awaitSynced() = waitUntil {
        LumiSessionCache.getRemoteMessages(app).map { it.timestamp } == serverChat().history.map { it["ts"] }
    }

    /** Clicks the item titled [title] of the popup menu on screen. */
    fun clickPopupItem(title: String) {
        idle()
        val list = generateSequence(listOf(shadowOf(app).latestPopupWindow.contentView)) { views ->
            views.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) }.ifEmpty { null }
        }.flatten().filterIsInstance<ListView>().first()
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        list.performItemClick(null, position, 0)
        idle()
    }

    /** Waits until the thread shows a bubble matching [match]. */
    fun ThreadFragment.awaitBubble(match: (String) -> Boolean) = waitUntil { bubbles().any(match) }
}
