/*
 * Fetches and updates the user's profile over HTTP on the IO dispatcher, using the session cookie
 * that the login web page left in the WebView cookie store. Both public calls get their connection
 * from openConnection, so they share the URL, timeouts and cookie. A fetch parses the JSON body
 * into ProfileResponse through parseProfile, while an update posts a JSON object and reports only
 * whether the status was 200. Any exception or other status becomes null or false, so callers
 * cannot tell a network failure from a refused request.
 */
package ke.co.ulizianowai.lumiapp.api

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ProfileApi {
    private const val BASE = "https://service.example"

    suspend fun fetchProfile(context: Context): ProfileResponse? = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("GET")
            // Only an exact 200 counts as success; any other status, 2xx included, yields null.
            if (conn.responseCode == 200) {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                parseProfile(JSONObject(body))
            } else {
                conn.disconnect()
                null
            }
        } catch (e: Exception) { null }
    }

    suspend fun updateProfile(
        context: Context,
        name: String,
        email: String,
        location: String,
        locationShared: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val conn = openConnection("POST")
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val body = JSONObject().apply {
                put("name", name)
                put("email", email)
                put("location", location)
                put("location_shared", locationShared)
            }
            // The body must be written before responseCode is read, because reading the status
            // sends the request.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val ok = conn.responseCode == 200
            conn.disconnect()
            ok
        } catch (e: Exception) { false }
    }

    private fun openConnection(method: String): HttpURLConnection {
        val conn = URL("$BASE/api/profile").openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Connect and read each fail after 8000 ms; the resulting exception is caught and becomes
        // null or false.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        // Reuse the session cookie set by the login web page
        CookieManager.getInstance().getCookie("https://app.example/login")?.let {
            conn.setRequestProperty("Cookie", it)
        }
        return conn
    }

    /**
     * Missing fields fall back to empty strings, zero balances, plan "free" and sharing on;
     * next_purchase becomes null when it is absent, empty or the literal text "null".
     */
    private fun parseProfile(json: JSONObject) = ProfileResponse(
        name = json.optString("name", ""),
        email = json.optString("email", ""),
        phone = json.optString("phone", ""),
        plan = json.optString("plan", "free"),
        webResponseBalance = json.optInt("web_response_balance", 0),
        bundleBalance = json.optInt("bundle_balance", 0),
        nextPurchase = json.optString("next_purchase", null).let { if (it.isNullOrEmpty() || it == "null") null else it },
        location = json.optString("location", ""),
        locationShared = json.optBoolean("location_shared", true),
    )
}
