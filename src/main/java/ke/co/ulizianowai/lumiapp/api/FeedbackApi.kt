/*
 * Posts a like or dislike for a conversation to a fixed HTTP endpoint and reports whether the
 * server answered 200. The request runs on the IO dispatcher and reuses cookies the WebView holds
 * for the login URL. Any exception becomes false instead of being thrown.
 */
package ke.co.ulizianowai.lumiapp.api

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FeedbackApi {
    
    private const val ENDPOINT = "https://app.example/api/feedback"
    
    /**
     * Send feedback (like/dislike) for a conversation
     * Returns true if successful, false otherwise
     */
    suspend fun sendFeedback(
        context: Context,
        conversationId: String,
        feedback: LumiFeedback
    ): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val url = URL(ENDPOINT)
                val connection = url.openConnection() as HttpURLConnection
                
                connection.apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                
                // Get cookies from WebView
                val cookieManager = CookieManager.getInstance()
                // Cookies are read for the login URL, not the endpoint; if none are stored, the
                // request goes out without a Cookie header.
                val cookieHeader = cookieManager.getCookie("https://app.example/login")
                
                cookieHeader?.let {
                    connection.setRequestProperty("Cookie", it)
                }
                
                // Create JSON body
                val jsonBody = JSONObject().apply {
                    put("conversation_id", conversationId)
                    // The enum name is lowercased, so LIKE is sent as "like" and DISLIKE as
                    // "dislike".
                    put("feedback", feedback.name.lowercase())
                }
                
                // Send request
                connection.outputStream.use { os ->
                    os.write(jsonBody.toString().toByteArray(Charsets.UTF_8))
                }
                
                // Reading responseCode waits for the server's reply. Any other status, including
                // 201 or 204, counts as failure.
                val responseCode = connection.responseCode
                connection.disconnect()
                
                // Consider the request successful if it's 200 OK
                responseCode == HttpURLConnection.HTTP_OK
            } catch (e: Exception) {
                // Network error or timeout
                false
            }
        }
    }
}
