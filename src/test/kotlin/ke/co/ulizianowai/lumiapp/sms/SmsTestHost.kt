package ke.co.ulizianowai.lumiapp.sms

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import androidx.recyclerview.widget.RecyclerView
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import ke.co.ulizianowai.lumiapp.AppHost
import ke.co.ulizianowai.lumiapp.R
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowServiceManager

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

abstract class SmsTestHost : AppHost() {
    lateinit var contacts: FakeContactsProvider

    @Before
    fun setUpHost() {
        useSmsStore()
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

    /** The texts of a thread's rows: date headers as "[label]", bubbles as their body. */
    fun RecyclerView.chat(): List<String?> =
        rows().map { v -> v.text(R.id.dateHeaderText)?.let { "[$it]" } ?: v.text(R.id.messageText) }
}
