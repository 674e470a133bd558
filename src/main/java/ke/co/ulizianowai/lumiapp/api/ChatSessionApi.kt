/*
 * Wraps a chat backend's session endpoints as suspend functions that run blocking
 * HttpURLConnection calls on Dispatchers.IO. Requests get their method, 8-second timeouts and a
 * Cookie header copied from the WebView CookieManager, so they carry whatever login the web view
 * holds. Bodies are read as UTF-8 and parsed with org.json. Exceptions and unexpected status codes
 * come back as null or false instead of being thrown. Apart from that cookie store, calls share no
 * state and need no set order.
 */
package ke.co.ulizianowai.lumiapp.api

import android.content.Context
import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ChatSessionApi {

    /**
     * Returns the id of the first entry whose active flag is true, so
     * [{id:"a"},{id:"b",active:true}] gives "b". If that active entry has a blank id, the first
     * non-blank id seen is returned instead.
     */
    suspend fun fetchActiveSessionId(context: Context): String? = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("https://chat-backend.example/api/sessions")
            if (conn.responseCode != 200) {
                conn.disconnect()
                return@withContext null
            }
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()

            val arr = JSONArray(text)
            if (arr.length() == 0) return@withContext null

            // Falls back to the first listed session when none is marked active.
            var firstId: String? = null
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // firstId is only set from a non-blank id. A leading entry with a blank id leaves
                // it null, and later entries can still fill it.
                if (firstId == null) {
                    firstId = obj.optString("id").takeIf { it.isNotBlank() }
                }
                if (obj.optBoolean("active", false)) {
                    return@withContext obj.optString("id").takeIf { it.isNotBlank() } ?: firstId
                }
            }
            firstId
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads the same list as fetchActiveSessionId but keeps every entry. A missing date becomes
     * "", a missing message_count becomes 0, and one non-object element makes the whole result
     * null.
     */
    suspend fun fetchSessions(context: Context): List<ChatSessionSummary>? = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("https://chat-backend.example/api/sessions")
            if (conn.responseCode != 200) {
                conn.disconnect()
                return@withContext null
            }
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()

            val arr = JSONArray(text)
            buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // Entries without a usable id are dropped rather than failing the list.
                    val id = obj.optString("id").takeIf { it.isNotBlank() } ?: continue
                    add(
                        ChatSessionSummary(
                            id = id,
                            title = obj.optString("title").takeIf { it.isNotBlank() } ?: "New Conversation",
                            date = obj.optString("date"),
                            active = obj.optBoolean("active", false),
                            messageCount = obj.optInt("message_count", 0)
                        )
                    )
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Unlike the other calls, this builds its own connection, repeating openConnection's timeouts
     * and cookie copy. Success means exactly HTTP 200.
     */
    suspend fun switchChat(context: Context, sessionId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val conn = URL("https://chat-backend.example/api/switch-chat/$sessionId")
                .openConnection() as HttpURLConnection

            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8000
            conn.readTimeout = 8000

            CookieManager.getInstance().getCookie("https://app.example/login")?.let {
                conn.setRequestProperty("Cookie", it)
            }

            // Writing an empty body sends the POST with no content before responseCode is read.
            conn.outputStream.use { it.write(ByteArray(0)) }
            val code = conn.responseCode
            conn.disconnect()
            code == 200
        } catch (_: Exception) { false }
    }

    /**
     * Succeeds only when the status is 200, the JSON has success set to true and session_id is
     * non-blank; anything else gives null.
     */
    suspend fun createNewChat(context: Context): String? = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("https://chat-backend.example/api/chat/new", method = "POST")
            // doOutput must be set before outputStream is requested, or the stream cannot be
            // opened.
            conn.doOutput = true
            conn.outputStream.use { it.write(ByteArray(0)) }

            if (conn.responseCode != 200) {
                conn.disconnect()
                return@withContext null
            }

            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            val obj = JSONObject(text)
            if (!obj.optBoolean("success", false)) return@withContext null
            obj.optString("session_id").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    suspend fun deleteSession(context: Context, sessionId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // URLEncoder does form encoding, so a space becomes "+", for example "a b" is sent as
            // "a+b".
            val encoded = URLEncoder.encode(sessionId, "UTF-8")
            val conn = openConnection("https://chat-backend.example/api/session/$encoded", method = "DELETE")
            val code = conn.responseCode
            conn.disconnect()
            code == 200
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Deletes one at a time and keeps going after a failure, returning true only if every delete
     * got 200. An empty list gives true.
     */
    suspend fun deleteSessions(context: Context, sessionIds: List<String>): Boolean {
        var all = true
        for (id in sessionIds) {
            if (!deleteSession(context, id)) all = false
        }
        return all
    }

    suspend fun renameSession(context: Context, sessionId: String, title: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("https://chat-backend.example/api/chat/title", method = "POST")
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val payload = JSONObject().apply {
                put("conversation_id", sessionId)
                put("title", title)
            }
            conn.outputStream.use { os ->
                os.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            // Non-2xx replies put their body on errorStream, which can be null, so the logged text
            // is the server's error message when there is one.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            android.util.Log.d("LumiTitleDebug", "POST /api/chat/title -> HTTP $code, body=${text ?: ""}")
            conn.disconnect()
            // A 2xx other than 200, such as 204, is still logged but reported as failure.
            code == 200
        } catch (e: Exception) {
            android.util.Log.d("LumiTitleDebug", "POST /api/chat/title threw: ${e.message}")
            false
        }
    }

    /**
     * A non-200 status or a parse failure gives null, while a 200 reply without a history array
     * gives an empty list. Callers can tell "unreachable" from "no messages".
     */
    suspend fun fetchSessionMessages(context: Context, conversationId: String): List<RemoteChatMessage>? =
        withContext(Dispatchers.IO) {
            try {
                val conn = openConnection("https://chat-backend.example/api/session/$conversationId")
                if (conn.responseCode != 200) {
                    conn.disconnect(); return@withContext null
                }
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                conn.disconnect()

                val historyArr = JSONObject(body).optJSONArray("history") ?: return@withContext emptyList()
                buildList {
                    for (i in 0 until historyArr.length()) {
                        // Non-object entries and entries with blank content are skipped. A role
                        // key that is absent defaults to "assistant".
                        val item = historyArr.optJSONObject(i) ?: continue
                        val content = item.optString("content").takeIf { it.isNotBlank() } ?: continue
                        add(
                            RemoteChatMessage(
                                role = item.optString("role", "assistant"),
                                content = content,
                                timestamp = parseTimestamp(item.opt("ts"))
                            )
                        )
                    }
                }
            } catch (_: Exception) {
                null
            }
        }

    /**
     * Strings carry no offset and are read as UTC. Locale.US keeps parsing the same whatever the
     * device locale. Built on each read, as loads on several threads can't share a
     * SimpleDateFormat.
     */
    private val isoFormats: List<SimpleDateFormat> get() = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSS",
        "yyyy-MM-dd'T'HH:mm:ss"
    ).map { fmt -> SimpleDateFormat(fmt, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") } }

    // Unparseable or missing timestamps fall back to the current time.
    internal fun parseTimestamp(raw: Any?): Long {
        // A ts that is not a String, such as a JSON number or null, falls back to the current
        // time.
        val str = raw as? String ?: return System.currentTimeMillis()
        // Formats are tried in list order. A ParseException or a null result moves on to the next
        // format, and the first success wins.
        for (fmt in isoFormats) {
            try { return fmt.parse(str)?.time ?: continue } catch (_: Exception) {}
        }
        return System.currentTimeMillis()
    }

    /**
     * Only configures the connection. The network round trip happens later, when the caller reads
     * responseCode or opens outputStream.
     */
    private fun openConnection(url: String, method: String = "GET"): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        // Cookies are looked up for the login page's URL rather than the API host. When none are
        // stored, no Cookie header is sent.
        CookieManager.getInstance().getCookie("https://app.example/login")?.let {
            conn.setRequestProperty("Cookie", it)
        }
        return conn
    }
}
