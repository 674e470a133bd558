package ke.co.ulizianowai.lumiapp.auth

import android.webkit.CookieManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client for the site's authentication endpoints, built on [HttpURLConnection].
 *
 * /login, /register, /forgot-password and /reset-password take form-urlencoded bodies; the
 * SMS-user and Google sign-in endpoints take JSON bodies via [postJson].
 */
object AuthApi {

    private const val ORIGIN = "https://app.example"

    sealed class LoginResult {
        object Success : LoginResult()
        object InvalidCredentials : LoginResult()
        data class NetworkError(val message: String) : LoginResult()
    }

    sealed class ResetPasswordResult {
        object Success : ResetPasswordResult()
        object InvalidOrExpiredCode : ResetPasswordResult()
        object RateLimited : ResetPasswordResult()
        data class NetworkError(val message: String) : ResetPasswordResult()
    }

    sealed class RequestResetResult {
        object Success : RequestResetResult()
        object RateLimited : RequestResetResult()
        data class NetworkError(val message: String) : RequestResetResult()
    }

    sealed class SmsOtpRequestResult {
        object Success : SmsOtpRequestResult()
        object NoAccountFound : SmsOtpRequestResult()
        object AlreadyHasWebCredentials : SmsOtpRequestResult()
        object AccountRestricted : SmsOtpRequestResult()
        object RateLimited: SmsOtpRequestResult()
        data class NetworkError(val message: String) : SmsOtpRequestResult()
    }

    sealed class SmsOtpVerifyResult {
        data class Success(val sessionCookie: String) : SmsOtpVerifyResult()
        object InvalidOrExpiredCode : SmsOtpVerifyResult()
        data class NetworkError(val message: String) : SmsOtpVerifyResult()
    }

    sealed class SmsSetCredentialsResult {
        object Success : SmsSetCredentialsResult()
        object EmailTaken : SmsSetCredentialsResult()
        object SessionExpired : SmsSetCredentialsResult()
        data class Failure(val message: String) : SmsSetCredentialsResult()
        data class NetworkError(val message: String) : SmsSetCredentialsResult()
    }

    /**
     * POSTs [identifier] (email or username) and [password] to /login.
     *
     * Success is a redirect to /chat that carries Set-Cookie headers; those cookies are stored
     * in the WebView cookie jar. Anything else counts as invalid credentials.
     */
    suspend fun login(identifier: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        try {
            val url = URL("$ORIGIN/login")
            val connection = url.openConnection() as HttpURLConnection
            // Redirects are handled manually so the Location header can be inspected.
            connection.requestMethod = "POST"
            // Must stay off: a followed redirect would report the final page's status, and the
            // Set-Cookie and Location headers of the redirect itself would never be seen here.
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            // These limits apply to connecting and to each read separately, so one call can take
            // longer than 4 s in total.
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            val body = "identifier=${URLEncoder.encode(identifier, "UTF-8")}" +
                       "&password=${URLEncoder.encode(password, "UTF-8")}"
            // After URLEncoder the body is pure ASCII, so the writer's default charset does not
            // change the bytes sent.
            OutputStreamWriter(connection.outputStream).use { it.write(body) }

            // Reading responseCode sends the request and waits for the reply, so it must come
            // after the body is written. The headers below are read only after this.
            val status = connection.responseCode
            val location = connection.getHeaderField("Location")
            // The status line appears in headerFields under a null key, hence the null-safe
            // comparison. Only the first entry whose key matches "Set-Cookie" is used.
            val setCookies = connection.headerFields.entries
                .firstOrNull { it.key?.equals("Set-Cookie", ignoreCase = true) == true }
                ?.value ?: emptyList()
            // The login response body is never read; only the status and headers matter.
            connection.disconnect()

            // Any Location that contains "/chat" matches, whether it is relative or absolute.
            val redirectToChat = location?.contains("/chat") == true
            // All three conditions must hold. A 302 back to /login with cookies, a 200, or a 5xx
            // all become InvalidCredentials; only a thrown exception becomes NetworkError.
            if (status in 300..399 && redirectToChat && setCookies.isNotEmpty()) {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                // Every stored cookie uses the same "$ORIGIN/login" URL that hasValidSession reads
                // back. A cookie without a Path attribute gets the default path "/" from this URL,
                // so it also applies to /chat.
                setCookies.forEach { cookieManager.setCookie("$ORIGIN/login", it) }
                // Writes the cookies to persistent storage, so the session survives the app
                // process ending.
                cookieManager.flush()
                LoginResult.Success
            } else {
                LoginResult.InvalidCredentials
            }
        } catch (e: Exception) {
            // Exception messages can be null, hence the fallback text.
            LoginResult.NetworkError(e.message ?: "Couldn't reach the server")
        }
    }

    /**
     * POSTs the registration fields to /register as a form-urlencoded body. On a 200 with
     * Set-Cookie headers the cookies are stored so the new account is signed in; otherwise the
     * server's `error` message (if any) is returned as a failure.
     */
    suspend fun register(
        username: String, email: String, password: String, phone: String?,
        termsAccepted: Boolean = false, deviceFp: String = "",
    ): RegisterResult = withContext(Dispatchers.IO) {
        try {
            val url = URL("$ORIGIN/register")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.setRequestProperty("Accept", "application/json")

            val body = "username=${URLEncoder.encode(username, "UTF-8")}" +
                       "&email=${URLEncoder.encode(email, "UTF-8")}" +
                       "&phone=${URLEncoder.encode(phone ?: "", "UTF-8")}" +
                       "&password=${URLEncoder.encode(password, "UTF-8")}" +
                       "&terms_accepted=${if (termsAccepted) "1" else "0"}" +
                       "&device_fp=${URLEncoder.encode(deviceFp.take(128), "UTF-8")}"
            OutputStreamWriter(connection.outputStream).use { it.write(body) }

            val status = connection.responseCode
            val setCookies = connection.headerFields.entries
                .firstOrNull { it.key?.equals("Set-Cookie", ignoreCase = true) == true }
                ?.value ?: emptyList()
            // inputStream throws on error statuses, so errorStream is read instead. errorStream
            // can be null when there is no body, which yields "".
            val responseText = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            connection.disconnect()

            // Only exactly 200 with cookies counts. A 201, or a 200 without Set-Cookie, falls
            // through to Failure.
            if (status == 200 && setCookies.isNotEmpty()) {
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                setCookies.forEach { cookieManager.setCookie("$ORIGIN/login", it) }
                cookieManager.flush()
                RegisterResult.Success
            } else {
                val serverError = try {
                    // Non-JSON bodies throw here and give null, so the generic message is used.
                    org.json.JSONObject(responseText).optString("error").takeIf { it.isNotBlank() }
                } catch (_: Exception) { null }
                RegisterResult.Failure(serverError ?: "Couldn't create that account.")
            }
        } catch (e: Exception) {
            RegisterResult.NetworkError(e.message ?: "Couldn't reach the server")
        }
    }

    sealed class RegisterResult {
        object Success : RegisterResult()
        data class Failure(val message: String) : RegisterResult()
        data class NetworkError(val message: String) : RegisterResult()
    }

    /** POSTs an identifier to /forgot-password. Only HTTP 429 is treated as a distinct outcome. */
    suspend fun requestPasswordReset(identifier: String): RequestResetResult = withContext(Dispatchers.IO) {
        try {
            val url = URL("$ORIGIN/forgot-password")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            val body = "identifier=${URLEncoder.encode(identifier, "UTF-8")}"
            OutputStreamWriter(connection.outputStream).use { it.write(body) }

            val status = connection.responseCode
            connection.disconnect()

            // Every status except 429, including 404 and 5xx, is reported as Success.
            if (status == 429) RequestResetResult.RateLimited else RequestResetResult.Success
        } catch (e: Exception) {
            RequestResetResult.NetworkError(e.message ?: "Couldn't reach the server")
        }
    }

    /**
     * POSTs an email, reset code, and new password to /reset-password. A redirect to /login is
     * the success signal; no session cookie is captured here.
     */
    suspend fun resetPassword(email: String, code: String, newPassword: String): ResetPasswordResult =
        withContext(Dispatchers.IO) {
            try {
                val url = URL("$ORIGIN/reset-password")
                val connection = url.openConnection() as HttpURLConnection
                // Redirects are handled manually so the Location header can be checked.
                connection.requestMethod = "POST"
                connection.instanceFollowRedirects = false
                connection.doOutput = true
                connection.connectTimeout = 4000
                connection.readTimeout = 4000
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val body = "email=${URLEncoder.encode(email, "UTF-8")}" +
                           "&token=${URLEncoder.encode(code, "UTF-8")}" +
                           "&password=${URLEncoder.encode(newPassword, "UTF-8")}"
                OutputStreamWriter(connection.outputStream).use { it.write(body) }

                val status = connection.responseCode
                val location = connection.getHeaderField("Location")
                connection.disconnect()

                when {
                    // 429 is checked first, so a rate-limited reply is never read as a bad code.
                    status == 429 -> ResetPasswordResult.RateLimited
                    // A redirect anywhere other than a path containing "/login", or any non-3xx
                    // status, counts as a bad code.
                    status in 300..399 && location?.contains("/login") == true ->
                        ResetPasswordResult.Success
                    else -> ResetPasswordResult.InvalidOrExpiredCode
                }
            } catch (e: Exception) {
                ResetPasswordResult.NetworkError(e.message ?: "Couldn't reach the server")
            }
        }

    /** POSTs [phone] to the SMS-user OTP request endpoint and maps its status codes. */
    suspend fun smsUserRequestOtp(phone: String): SmsOtpRequestResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("phone", phone)
            val response = postJson("$ORIGIN/api/sms-user/request-otp", body)
            when (response.status) {
                200 -> SmsOtpRequestResult.Success
                409 -> SmsOtpRequestResult.AlreadyHasWebCredentials
                429 -> SmsOtpRequestResult.RateLimited
                403 -> SmsOtpRequestResult.AccountRestricted
                404 -> SmsOtpRequestResult.NoAccountFound
                else -> SmsOtpRequestResult.NetworkError(errorMessage(response.body, "Couldn't send a code right now."))
            }
        } catch (e: Exception) {
            SmsOtpRequestResult.NetworkError(e.message ?: "Couldn't reach the server")
        }
    }

    /**
     * POSTs [phone] and [otp] to the SMS-user OTP verify endpoint. On success the response's
     * Set-Cookie values (name=value parts only) are joined into a Cookie header value and
     * returned as [SmsOtpVerifyResult.Success]'s `sessionCookie`, for use with
     * [smsUserSetCredentials].
     */
    suspend fun smsUserVerifyOtp(phone: String, otp: String): SmsOtpVerifyResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("phone", phone).put("otp", otp)
            val response = postJson("$ORIGIN/api/sms-user/verify-otp", body)
            // Any non-2xx status, including 429 or 500, is reported as a bad code.
            if (response.status !in 200..299) {
                return@withContext SmsOtpVerifyResult.InvalidOrExpiredCode
            }
            // Keeps only each cookie's name=value part, so "sid=abc; Path=/; HttpOnly" and "x=1;
            // Secure" become "sid=abc; x=1". No Set-Cookie gives an empty string, and postJson
            // then sends no Cookie header.
            val sessionCookie = response.setCookies.joinToString("; ") { it.substringBefore(";") }
            SmsOtpVerifyResult.Success(sessionCookie)
        } catch (e: Exception) {
            SmsOtpVerifyResult.NetworkError(e.message ?: "Couldn't reach the server")
        }
    }

    /**
     * POSTs an [email] and [password] to the SMS-user set-credentials endpoint, sending
     * [sessionCookie] as the Cookie header. On success the returned cookies are stored in the
     * WebView cookie jar; 401 and 409 map to their own result cases.
     */
    suspend fun smsUserSetCredentials(sessionCookie: String, email: String, password: String): SmsSetCredentialsResult =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().put("email", email).put("password", password)
                // The verify-otp cookies were never put in the WebView jar, so they reach this
                // request only through this argument.
                val response = postJson("$ORIGIN/api/sms-user/set-credentials", body, cookie = sessionCookie)
                when (response.status) {
                    200 -> {
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.setAcceptCookie(true)
                        // These are stored under the same URL as in login, so hasValidSession
                        // sends them.
                        response.setCookies.forEach { cookieManager.setCookie("$ORIGIN/login", it) }
                        cookieManager.flush()
                        SmsSetCredentialsResult.Success
                    }
                    401 -> SmsSetCredentialsResult.SessionExpired
                    409 -> SmsSetCredentialsResult.EmailTaken
                    else -> SmsSetCredentialsResult.Failure(errorMessage(response.body, "Couldn't save your details."))
                }
            } catch (e: Exception) {
                SmsSetCredentialsResult.NetworkError(e.message ?: "Couldn't reach the server")
            }
        }

    sealed class GoogleAuthInitResult {
        data class Success(val redirectUrl: String) : GoogleAuthInitResult()
        data class Failure(val message: String) : GoogleAuthInitResult()
        data class NetworkError(val message: String) : GoogleAuthInitResult()
    }

    /**
     * POSTs a JSON body (with [phone] when it isn't blank) to /chat/auth/google/init. A 2xx
     * response with a non-blank `redirect_url` yields [GoogleAuthInitResult.Success]; other
     * responses surface the body's `error` message. Response cookies are not captured here.
     */
    suspend fun initiateGoogleAuth(phone: String? = null): GoogleAuthInitResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
            // With no usable phone the body is just "{}".
            if (!phone.isNullOrBlank()) body.put("phone", phone)
            val response = postJson("$ORIGIN/chat/auth/google/init", body)

            if (response.status in 200..299) {
                val redirectUrl = try {
                    // optString returns "" for a missing key. A 2xx body that is not JSON becomes
                    // Failure, not NetworkError.
                    JSONObject(response.body).optString("redirect_url").takeIf { it.isNotBlank() }
                } catch (_: Exception) { null }
                if (redirectUrl != null) GoogleAuthInitResult.Success(redirectUrl)
                else GoogleAuthInitResult.Failure("Google sign-in isn't available right now.")
            } else {
                GoogleAuthInitResult.Failure(errorMessage(response.body, "Couldn't start Google sign-in."))
            }
        } catch (e: Exception) {
            GoogleAuthInitResult.NetworkError(e.message ?: "Couldn't reach the server")
        }
    }

    /**
     * POSTs [json] to [urlString] and returns the status, the response body and any Set-Cookie
     * values. [cookie] is sent as the Cookie header when it isn't empty.
     */
    private fun postJson(
        urlString: String, json: JSONObject,
        cookie: String? = null,
    ): JsonResponse {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.connectTimeout = 4000
        connection.readTimeout = 4000
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        // A null or empty cookie sends no Cookie header at all.
        if (!cookie.isNullOrEmpty()) connection.setRequestProperty("Cookie", cookie)

        OutputStreamWriter(connection.outputStream).use { it.write(json.toString()) }

        val status = connection.responseCode
        val setCookies = connection.headerFields.entries
            .firstOrNull { it.key?.equals("Set-Cookie", ignoreCase = true) == true }
            ?.value ?: emptyList()
        val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        connection.disconnect()
        return JsonResponse(status, body, setCookies)
    }

    private fun errorMessage(body: String, fallback: String): String {
        return try {
            // A missing, empty or whitespace-only error value falls back; a non-JSON body throws
            // and falls back too.
            org.json.JSONObject(body).optString("error").ifBlank { fallback }
        } catch (_: Exception) {
            fallback
        }
    }

    private data class JsonResponse(val status: Int, val body: String, val setCookies: List<String>)

    /**
     * Checks whether the stored cookies still give a usable session by sending a GET to /chat
     * with them; only a 200 counts as valid. Any Set-Cookie headers in the response are written
     * back into the cookie jar.
     */
    suspend fun hasValidSession(): Boolean = withContext(Dispatchers.IO) {
        try {
            val cookieManager = CookieManager.getInstance()
            // getCookie returns null when nothing is stored. The request then goes out without a
            // Cookie header and is expected to fail the 200 check.
            val cookie = cookieManager.getCookie("$ORIGIN/login")
            val url = URL("$ORIGIN/chat")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Not following redirects means a bounce to a sign-in page counts as invalid; if it
            // were followed, that page's 200 would look like a live session.
            connection.instanceFollowRedirects =  false
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            if (!cookie.isNullOrEmpty()) connection.setRequestProperty("Cookie", cookie)

            val status = connection.responseCode
            connection.headerFields.entries
                .firstOrNull { it.key?.equals("Set-Cookie", ignoreCase = true) == true }
                ?.value
                ?.forEach { cookieManager.setCookie("$ORIGIN/login", it) }
            connection.disconnect()

            // Redirects, 401s and 5xx replies all count as no session.
            status == 200
        } catch (_: Exception) {
            // Any failure (e.g. no network) is reported as no valid session.
            false
        }
    }
}
