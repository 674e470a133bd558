/*
 * Wraps the reminder endpoints in suspend functions that each switch to Dispatchers.IO, open a
 * request through openConnection, read the reply with readBody and map the JSON into Reminder
 * values. openConnection attaches the WebView's cookie, so requests carry whatever session the
 * WebView holds. Delivered and pending reminders arrive in different JSON shapes, which is why
 * there are two parsers. Errors are not thrown to callers: they become empty lists, empty
 * sections, false or a Failure.
 */
package ke.co.ulizianowai.lumiapp.api

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every endpoint path is appended to this, and openConnection also builds the cookie lookup URL
 * from it.
 */
private const val BASE_URL = "https://app.example"

/**
 * Lightweight HTTP helpers for reminder endpoints.
 *
 * All network I/O runs on [Dispatchers.IO] and uses a CookieManager bridge
 * so the session from the WebView is reused automatically.
 */
object ReminderApi {

    /** Fetch the current user's pending reminders. */
    suspend fun fetchPending(context: Context): List<Reminder> = withContext(Dispatchers.IO) {
        // Any failure, such as a network error or a non-JSON body, yields an empty list, so
        // callers cannot tell an error from having no pending reminders.
        try {
            val connection = openConnection("$BASE_URL/api/reminders/pending", "GET")
            val body = readBody(connection)
            connection.disconnect()
            val json = JSONObject(body)
            // The body is read even on non-2xx replies; if that JSON has no "reminders" array, the
            // result is an empty list.
            val arr = json.optJSONArray("reminders") ?: JSONArray()
            parseDeliveredArray(arr)
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Fetch past/current/pending reminders. */
    suspend fun fetchAll(context: Context): ReminderSections = withContext(Dispatchers.IO) {
        try {
            val connection = openConnection("$BASE_URL/api/reminders/all", "GET")
            val body = readBody(connection)
            connection.disconnect()
            val json = JSONObject(body)
            // The past and current lists use the delivered parser, which is keyed by "id". The
            // pending list uses the pending parser, which is keyed by "reminder_id".
            ReminderSections(
                past = parseDeliveredArray(json.optJSONArray("past") ?: JSONArray()),
                current = parseDeliveredArray(json.optJSONArray("current") ?: JSONArray()),
                pending = parsePendingArray(json.optJSONArray("pending") ?: JSONArray())
            )
        } catch (_: Exception) {
            ReminderSections(emptyList(), emptyList(), emptyList())
        }
    }

    /**
     * Create a reminder via /api/reminders/create. Blank trigger and
     * recurrence times are left out of the payload.
     */
    suspend fun createReminder(
        context: Context,
        task: String,
        triggerTime: String?,
        priority: String = "MEDIUM",
        recurrence: String? = null,
        recurrenceTime: String? = null,
        recurrenceDay: Int? = null
    ): CreateReminderResult = withContext(Dispatchers.IO) {
        try {
            val connection = openConnection("$BASE_URL/api/reminders/create", "POST")
            // The body must be written before responseCode is read, because reading the response
            // sends the request.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val payload = JSONObject().apply {
                put("task", task)
                // Only triggerTime and recurrenceTime are checked for blanks. An empty recurrence
                // string is still sent, and a recurrenceDay of 0 is sent as 0.
                if (!triggerTime.isNullOrBlank()) put("trigger_time", triggerTime)
                put("priority", priority)
                if (recurrence != null) put("recurrence", recurrence)
                if (!recurrenceTime.isNullOrBlank()) put("recurrence_time", recurrenceTime)
                if (recurrenceDay != null) put("recurrence_day", recurrenceDay)
            }
            connection.outputStream.use { out ->
                out.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            val body = readBody(connection)
            connection.disconnect()
            val json = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
            // Success needs both a 2xx status and "success": true; a 200 reply with "success":
            // false goes to the error branch.
            if (code in 200..299 && json.optBoolean("success", false)) {
                // Missing fields in the returned reminder fall back to the caller's task and
                // priority. The filters drop empty values and the literal "null" that org.json
                // gives for a JSON null.
                val r = json.optJSONObject("reminder") ?: JSONObject()
                CreateReminderResult.Success(
                    Reminder(
                        id = null,
                        reminderId = r.optString("id", null),
                        task = r.optString("task", task),
                        message = null,
                        priority = r.optString("priority", priority),
                        deliveredAt = null,
                        triggerTime = r.optString("trigger_time", null).takeIf { !it.isNullOrEmpty() && it != "null" },
                        recurrence = r.optString("recurrence", null).takeIf { !it.isNullOrEmpty() && it != "null" }
                    )
                )
            } else {
                // For example, a 500 reply with no "error" field gives "Couldn't create reminder
                // (HTTP 500)".
                val err = json.optString("error", null).takeIf { !it.isNullOrEmpty() && it != "null" }
                    ?: "Couldn't create reminder (HTTP $code)"
                CreateReminderResult.Failure(err)
            }
        } catch (e: Exception) {
            CreateReminderResult.Failure(e.message)
        }
    }

    /** Delete (cancel) an upcoming reminder by id. */
    suspend fun deleteReminder(context: Context, reminderId: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // The id is encoded so that characters such as "/" cannot change the path.
                val encoded = URLEncoder.encode(reminderId, "UTF-8")
                val connection = openConnection("$BASE_URL/api/reminders/$encoded", "DELETE")
                val code = connection.responseCode
                val body = readBody(connection)
                connection.disconnect()
                // A 2xx reply whose body is not JSON throws here and is reported as false.
                code in 200..299 &&
                    JSONObject(body).optBoolean("success", false)
            } catch (_: Exception) {
                false
            }
        }
    }

    private fun parseDeliveredArray(arr: JSONArray): List<Reminder> {
        val out = mutableListOf<Reminder>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so the result can be shorter than the
            // array.
            val obj = arr.optJSONObject(i) ?: continue
            out += Reminder(
                id = obj.optString("id", null),
                reminderId = null,
                task = obj.optString("task", ""),
                message = obj.optString("message", null).takeIf { !it.isNullOrEmpty() && it != "null" },
                priority = obj.optString("priority", "MEDIUM"),
                deliveredAt = obj.optString("delivered_at", null).takeIf { !it.isNullOrEmpty() && it != "null" },
                triggerTime = obj.optString("trigger_time", null).takeIf { !it.isNullOrEmpty() && it != "null" },
                recurrence = null,
                isRead = obj.optBoolean("is_read", false)
            )
        }
        return out
    }

    /**
     * Pending entries are keyed by "reminder_id" and leave id, message and deliveredAt null.
     */
    private fun parsePendingArray(arr: JSONArray): List<Reminder> {
        val out = mutableListOf<Reminder>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            out += Reminder(
                id = null,
                reminderId = obj.optString("reminder_id", null),
                task = obj.optString("task", ""),
                message = null,
                priority = obj.optString("priority", "MEDIUM"),
                deliveredAt = null,
                triggerTime = obj.optString("trigger_time", null).takeIf { !it.isNullOrEmpty() && it != "null" },
                recurrence = obj.optString("recurrence", null).takeIf { !it.isNullOrEmpty() && it != "null" }
            )
        }
        return out
    }

    private fun openConnection(url: String, method: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Both timeouts are 12 seconds, and a stalled request ends in each caller's catch block.
        conn.connectTimeout = 12_000
        conn.readTimeout = 12_000
        // Hand the WebView's session cookie to our request so the server
        // resolves us as the same authenticated user.
        val cookieHeader = CookieManager.getInstance().getCookie("$BASE_URL/login")
        // If the WebView has no cookie for this URL, the request is sent with no Cookie header.
        if (cookieHeader != null) {
            conn.setRequestProperty("Cookie", cookieHeader)
        }
        return conn
    }

    private fun readBody(conn: HttpURLConnection): String {
        // Reading responseCode here performs the request if it has not run yet. Error replies come
        // from errorStream, which can be null and then gives an empty body.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        if (stream == null) return ""
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
