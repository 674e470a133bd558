package ke.co.ulizianowai.lumiapp

import LumiServer
import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import ke.co.ulizianowai.lumiapp.auth.AuthApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The server stand-in (stubs/LumiServer.java) for tests: started once, emptied for each test. */
object TestServer {
    fun reset() {
        LumiServer.start()
        LumiServer.reset()
        CookieManager.getInstance().removeAllCookies(null)
    }

    /** Registers an account through the app's AuthApi, which keeps its session cookie. */
    fun signIn(username: String = "wanjiku", password: String = "Secret#2026") {
        val result = runBlocking {
            AuthApi.register(username, "$username@mail.example", password, "+254712345678", termsAccepted = true)
        }
        assertTrue("register: $result", result is AuthApi.RegisterResult.Success)
    }
}

/** Idles the main looper until [condition] holds; fails after [seconds]. */
fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The app with its runtime permissions granted, and the steps every area's tests take on it. */
abstract class AppHost {
    val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun grantPermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
        Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS,
    )

    /** Makes the app the default SMS app. */
    fun holdSmsRole() = shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Starts the app; the activity is closed after the test, as an open one keeps listening to local broadcasts. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }

    /** The phone's SMS store, for the tests that put it at content://sms with [useSmsStore]. */
    lateinit var sms: FakeSmsProvider

    fun useSmsStore() {
        sms = Robolectric.setupContentProvider(FakeSmsProvider::class.java, "sms")
    }

    @After
    fun closeHost() {
        launched.forEach { it.close() }
        if (::sms.isInitialized) sms.db.close()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper's clock run [seconds] on, running what falls due. */
    fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Lays the list out in full and gives its item views in order. */
    fun RecyclerView.rows(): List<View> {
        idle()
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 100_000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    /** Picks [id] in this screen's toolbar menu. */
    fun Fragment.menu(id: Int) {
        requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    /** The list of the popup menu open on screen (AndroidX PopupMenu), its shown items. */
    private fun popupList(): ListView {
        fun View.list(): ListView? = this as? ListView
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).list() } }
        idle()
        return shadowOf(app).latestPopupWindow.contentView.list()!!
    }

    fun popupItems(): List<Int> = popupList().let { list -> (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).itemId } }

    /** Picks the item [id] of the popup menu open on screen. */
    fun pickFromPopup(id: Int) {
        val position = popupItems().indexOf(id).also { check(it >= 0) { "no such item in the popup" } }
        popupList().performItemClick(null, position, 0L)
        idle()
    }
}

/** The phone's SMS store, as the host: content://sms, content://sms/inbox and content://sms/<id>. */
class FakeSmsProvider : ContentProvider() {
    lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, " +
                "body TEXT, date INTEGER, type INTEGER DEFAULT 1, read INTEGER DEFAULT 0)"
        )
        return true
    }

    private fun scope(uri: Uri, selection: String?): String? {
        val seg = uri.lastPathSegment
        val own = when {
            seg == "inbox" -> "type = 1"
            seg != null && seg.all(Char::isDigit) -> "_id = $seg"
            else -> null
        }
        return listOfNotNull(own, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
    }

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, order: String?): Cursor =
        db.query("sms", p, scope(uri, s), a, null, null, order)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values)
        if (uri.lastPathSegment == "inbox") v.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, db.insert("sms", null, v))
    }

    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?): Int =
        db.update("sms", values, scope(uri, s), a)

    override fun delete(uri: Uri, s: String?, a: Array<String>?): Int = db.delete("sms", scope(uri, s), a)

    override fun getType(uri: Uri): String? = null

    fun add(address: String, body: String, date: Long, type: Int = 1, read: Int = 0): Long =
        db.insert("sms", null, ContentValues().apply {
            put("address", address); put("body", body); put("date", date); put("type", type); put("read", read)
        })

    fun rows(where: String? = null): List<Map<String, Any?>> =
        db.query("sms", null, where, null, null, null, "_id").use { c ->
            buildList { while (c.moveToNext()) add((0 until c.columnCount).associate { c.getColumnName(it) to c.getString(it) }) }
        }
}
