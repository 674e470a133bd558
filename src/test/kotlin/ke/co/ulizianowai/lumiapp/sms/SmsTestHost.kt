package ke.co.ulizianowai.lumiapp.sms

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Binder
import android.os.Looper
import android.provider.Telephony
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowServiceManager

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

/** The contacts store: phone lookups and picked phone rows, from [people] (number to name). */
class FakeContactsProvider : ContentProvider() {
    val people = mutableMapOf<String, String>()

    override fun onCreate() = true

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, order: String?): Cursor {
        val key = uri.lastPathSegment.orEmpty()
        return if (uri.pathSegments.first() == "phone_lookup") {
            MatrixCursor(arrayOf("display_name", "photo_uri", "lookup", "_id")).apply {
                people[key]?.let { addRow(arrayOf(it, null, "key$key", 7L)) }
            }
        } else {
            // A picked row of data/phones/<number>.
            MatrixCursor(arrayOf("data1", "display_name")).apply { addRow(arrayOf(key, people[key])) }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
}

abstract class SmsTestHost {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var sms: FakeSmsProvider
    lateinit var contacts: FakeContactsProvider

    @Before
    fun setUpHost() {
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS,
        )
        sms = Robolectric.setupContentProvider(FakeSmsProvider::class.java, "sms")
        contacts = Robolectric.setupContentProvider(FakeContactsProvider::class.java, "com.android.contacts")
        // The radio's SMS service, which SmsManager asks for its subscription before splitting a long text.
        val binder = Binder()
        val service = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
            when {
                m.name == "asBinder" -> binder
                m.returnType == java.lang.Boolean.TYPE -> false
                m.returnType == Integer.TYPE -> 1
                else -> null
            }
        } as ISms
        binder.attachInterface(service, ISms::class.java.name)
        ShadowServiceManager.addBinderService("isms", ISms::class.java, service)
        // The app keeps these in process-wide objects, which outlive a test.
        ContactsHelper.clearCache()
        ActiveThreadTracker.visibleAddress = null
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Starts the app; the activity is closed after the test, so its screens stop listening. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }

    @After
    fun closeHost() {
        launched.forEach { it.close() }
        sms.db.close()
    }

    /** A GSM SMS-DELIVER PDU from [from] carrying [text] (letters, digits and plain punctuation) in 7-bit. */
    fun deliverPdu(from: String, text: String): ByteArray {
        val digits = from.removePrefix("+")
        val out = java.io.ByteArrayOutputStream()
        out.write(0) // no service centre
        out.write(0x04) // SMS-DELIVER
        out.write(digits.length)
        out.write(if (from.startsWith("+")) 0x91 else 0x81)
        digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2).forEach { out.write("${it[1]}${it[0]}".toInt(16)) }
        out.write(0); out.write(0) // protocol id, 7-bit alphabet
        out.write(byteArrayOf(0x52, 0x01, 0x01, 0x21, 0, 0, 0)) // time stamp
        out.write(text.length)
        var acc = 0; var bits = 0
        text.forEach { c ->
            acc = acc or (c.code shl bits); bits += 7
            while (bits >= 8) { out.write(acc and 0xFF); acc = acc ushr 8; bits -= 8 }
        }
        if (bits > 0) out.write(acc)
        return out.toByteArray()
    }

    fun smsIntent(action: String, from: String, text: String): Intent =
        Intent(action).putExtra("pdus", arrayOf<Any>(deliverPdu(from, text))).putExtra("format", "3gpp")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lays the list out in full and gives its item views in order. */
    fun RecyclerView.items(): List<View> {
        idle()
        measure(0, 0); layout(0, 0, 1080, 1920)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Picks the item [id] of the popup menu open on screen (AndroidX PopupMenu). */
    fun pickFromPopup(id: Int) {
        fun View.list(): ListView? = this as? ListView
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).list() } }
        val list = shadowOf(app).latestPopupWindow.contentView.list()!!
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == id }
        list.performItemClick(null, position, 0L)
        idle()
    }

    fun View.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()

    /** The texts of a thread's rows: date headers as "[label]", bubbles as their body. */
    fun RecyclerView.chat(): List<String?> =
        items().map { v -> v.text(R.id.dateHeaderText)?.let { "[$it]" } ?: v.text(R.id.messageText) }
}
