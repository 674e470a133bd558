/*
 * Sends one chat message as a JSON POST on the IO dispatcher and turns the reply into a
 * LumiMessageResult. It attaches the cookie that the login web page stored. A status of exactly
 * 200 gives Success. Any other status, or any thrown exception, gives Failure, with -1 as the code
 * when no response was obtained.
 */
package ke.co.ulizianowai.lumiapp.api

import android.content.Context
import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Posts chat messages to the backend's `/api/message` endpoint.
 */
object LumiMessageApi {

    suspend fun sendMessage(
        context: Context?,
        text: String?,
        clientLocation: String?,
        generateTitle: Boolean
    ): LumiMessageResult = withContext(Dispatchers.IO) {
        try {
            val conn = URL("https://chat-service.example/api/message").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Reuse the session cookie set by the login web page
            val cookie = CookieManager.getInstance().getCookie("https://app.example/login")
            // Without a stored cookie, the request goes out with no Cookie header at all.
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie)
            }

            // One Date feeds both the time and date fields, so they cannot disagree across a
            // minute or midnight boundary.
            val now = Date()
            val payload = JSONObject().apply {
                put("message", text)
                // 12-hour clock with an AM/PM marker, for example 02:05 PM, using the device
                // locale.
                put("client_time", SimpleDateFormat("hh:mm a", Locale.getDefault()).format(now))
                put("client_date", SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault()).format(now))
                put("client_timezone", TimeZone.getDefault().id)
                put("client_locale", Locale.getDefault().toLanguageTag())
                // This is a fixed formatting instruction string, sent unchanged with every
                // request.
                put(
                    "client_formatting",
                    "Reinforce: short paragraphs, bullets for lists, bold key terms, code blocks for code. Always refer to previous messages in the conversation before answering to enrich context. For code or file-related requests, always ask clarifying questions if anything is ambiguous \u2014 do not guess."
                )
                // JSONObject.put with a null value removes the key, so a null location or text is
                // left out of the payload.
                put("client_location", clientLocation)
                put("generate_title", generateTitle)
            }

            // The use block closes the stream after writing, so the request body is complete
            // before responseCode is read.
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Bodies for non-2xx codes come from errorStream; if that stream is null, the body
            // becomes an empty string.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            conn.disconnect()

            // An empty or non-JSON body falls back to an empty object, so every opt lookup below
            // returns its default.
            val json = try {
                JSONObject(body)
            } catch (_: Exception) {
                JSONObject()
            }

            // Only exactly 200 counts as success; a 201 goes to Failure even though its body was
            // read from inputStream.
            if (code == 200) {
                // Optional strings treat both an empty value and the literal text "null" as
                // absent.
                LumiMessageResult.Success(
                    reply = json.optString("reply", ""),
                    remaining = json.optInt("remaining", 0),
                    conversationId = json.optString("conversation_id", null)?.takeIf { it.isNotEmpty() && it != "null" },
                    chatTitle = json.optString("chat_title", null)?.takeIf { it.isNotEmpty() && it != "null" }
                )
            } else {
                LumiMessageResult.Failure(
                    httpCode = code,
                    reply = json.optString("reply", null)?.takeIf { it.isNotEmpty() && it != "null" },
                    error = json.optString("error", null)?.takeIf { it.isNotEmpty() && it != "null" },
                    renewsAt = json.optString("renews_at", null)?.takeIf { it.isNotEmpty() && it != "null" },
                    hadPaidBundle = json.optBoolean("had_paid_bundle", false)
                )
            }
        } catch (e: Exception) {
            // Connection, timeout and stream errors end here, with httpCode -1 and the exception
            // message as the error.
            LumiMessageResult.Failure(-1, null, e.message)
        }
    }

}
