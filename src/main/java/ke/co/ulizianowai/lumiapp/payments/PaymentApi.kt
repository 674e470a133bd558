/*
 * Fetches the web and SMS bundle lists, starts a payment and checks its status against the backend
 * over HttpURLConnection. Each public suspend function switches to Dispatchers.IO and opens one
 * connection. It attaches the WebView's login cookie through attachSessionCookie, reads the body
 * from the input stream on 2xx or from the error stream otherwise, and disconnects before
 * interpreting the body. Errors come back as values (Result.failure, PaymentInitResult.Failure or
 * PaymentStatus.ERROR) rather than being thrown to the caller. The checkout id that
 * initiatePayment returns is the one checkPaymentStatus looks up.
 */
package ke.co.ulizianowai.lumiapp.payments

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Talks to the backend over HTTPS. The session cookie comes from the
 * WebView's CookieManager, so no tokens of its own are kept.
 */
object PaymentApi {

    /**
     * Moves to the IO dispatcher because getBundles makes a blocking network call; the WEB kind
     * tells BundleParser which bundle type to build.
     */
    suspend fun getWebBundles(context: Context): Result<List<Bundle>> = withContext(Dispatchers.IO) {
        getBundles(context, "https://payments.example/api/bundles", BundleKind.WEB)
    }

    suspend fun getSmsBundles(context: Context): Result<List<Bundle>> = withContext(Dispatchers.IO) {
        getBundles(context, "https://payments.example/api/sms-bundles", BundleKind.SMS)
    }

    /**
     * Any exception raised inside becomes Result.failure, including the non-2xx one thrown below
     * and anything BundleParser throws; an empty parsed list is still a success and is only
     * logged.
     */
    private fun getBundles(context: Context, urlStr: String, kind: BundleKind): Result<List<Bundle>> = try {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 15000
            attachSessionCookie(context, this)
        }
        val code = conn.responseCode
        // errorStream can be null, so the safe calls together with orEmpty leave body empty
        // instead of throwing.
        val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        conn.disconnect()
        // Thrown only after the body is read, so the message carries the server's reply, as in
        // "HTTP 500 fetching bundles: ...".
        if (code !in 200..299) {
            throw Exception("HTTP $code fetching bundles: $body")
        }
        val result = BundleParser.parseWithDiagnostics(body, kind)
        // Uses rawEntryCount from the parser to tell a list with no entries at all apart from one
        // whose entries all failed to match an id field.
        if (result.bundles.isEmpty()) {
            if (result.rawEntryCount == 0) {
                // Genuinely empty — nothing to parse. Backend/data issue, not client parsing.
                android.util.Log.w("PaymentApi", "$urlStr returned a genuinely empty list — nothing to parse. " +
                    "Backend/data issue (e.g. no active rows for get_${if (kind == BundleKind.WEB) "web_" else ""}bundles()), " +
                    "not a client parsing bug. Raw body: $body")
            } else {
                // Chooses singular or plural, so a count of 1 prints "1 entry" and a count of 3
                // prints "3 entries".
                android.util.Log.w("PaymentApi", "$urlStr returned ${result.rawEntryCount} entr${if (result.rawEntryCount == 1) "y" else "ies"} " +
                    "but none matched a recognized id field (key/id/bundle_id/type/bundle_type/code) — " +
                    "BundleParser needs updating to match the real field names. Raw body: $body")
            }
        }
        Result.success(result.bundles)
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun initiatePayment(
        context: Context,
        mpesaPhone: String,
        bundleId: String,
        recipientPhone: String? = null,
        giftType: String? = null
    ): PaymentInitResult = withContext(Dispatchers.IO) {
        try {
            val conn = (URL("https://payments.example/api/pay").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                attachSessionCookie(context, this)
            }

            val payload = JSONObject().apply {
                put("bundle", bundleId)
                put("phone", mpesaPhone)
                // recipient and gift_type are sent only together. A blank or null recipient sends
                // just bundle and phone, and a recipient with a null giftType sends "web".
                if (!recipientPhone.isNullOrBlank()) {
                    put("recipient", recipientPhone)
                    put("gift_type", giftType ?: "web")
                }
            }
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            val responseText = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            conn.disconnect()

            // An empty or non-JSON response becomes an empty object, so the optBoolean and
            // optString reads below fall back to their defaults instead of throwing.
            val json = try { JSONObject(responseText) } catch (_: Exception) { JSONObject() }

            // Needs both a 2xx code and success set to true; a 200 response without that flag goes
            // to the failure branch.
            if (code in 200..299 && json.optBoolean("success", false)) {
                val checkoutId = json.optString("checkout_request_id")
                // A missing, empty or literal "null" message becomes null, so Success carries only
                // real text.
                val msg = json.optString("message", null).takeIf { !it.isNullOrEmpty() && it != "null" }
                PaymentInitResult.Success(checkoutId, msg)
            } else {
                // A 401 means the session expired; its body isn't our error JSON.
                val errMsg = when {
                    code == 401 -> "You've been signed out — please log in again."
                    else -> json.optString("error", null).takeIf { !it.isNullOrEmpty() && it != "null" }
                        ?: "Payment failed (HTTP $code)"
                }
                // Failure carries the HTTP code here; the catch below uses -1 when no response
                // code was obtained, passing the exception message.
                PaymentInitResult.Failure(code, errMsg)
            }
        } catch (e: Exception) {
            PaymentInitResult.Failure(-1, e.message)
        }
    }

    suspend fun checkPaymentStatus(context: Context, checkoutId: String): PaymentStatus = withContext(Dispatchers.IO) {
        try {
            val conn = (URL("https://payments.example/api/payment-status/$checkoutId").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
                attachSessionCookie(context, this)
            }
            val code = conn.responseCode
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            conn.disconnect()
            // A non-2xx code maps to ERROR, not FAILED, which keeps a failed lookup distinct from
            // a failed payment.
            if (code !in 200..299) return@withContext PaymentStatus.ERROR
            // Any status other than completed or failed, including a missing one, maps to PENDING.
            // A body that is not JSON throws and ends in ERROR.
            when (JSONObject(body).optString("status")) {
                "completed" -> PaymentStatus.COMPLETED
                "failed" -> PaymentStatus.FAILED
                else -> PaymentStatus.PENDING
            }
        } catch (_: Exception) {
            PaymentStatus.ERROR
        }
    }

    private fun attachSessionCookie(context: Context, conn: HttpURLConnection) {
        // CookieManager's store is global, so the WebView's login session is
        // reused for these requests.
        val cookies = CookieManager.getInstance().getCookie("https://app.example/login")
        // When no cookie is stored, the request goes out with no Cookie header.
        if (cookies != null) {
            conn.setRequestProperty("Cookie", cookies)
        }
    }
}
