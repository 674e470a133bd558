package ke.co.ulizianowai.lumiapp.auth

import android.content.Context
import android.webkit.CookieManager
import ke.co.ulizianowai.lumiapp.settings.AppPreferences

/**
 * Shared "is a LUMI account already set up?" check.
 *
 * Two independent signals, any one of which trips the gate:
 *
 *  1. [AppPreferences.isLumiAccountCreated] — a local, on-device flag.
 *
 *  2. A `CookieManager` read of the web session cookie for the login page.
 */
object LumiAccountGate {

    fun hasAccountOrSession(context: Context): Boolean {
        // The cookie is read only when the local flag is false. Either signal alone returns true.
        return AppPreferences.isLumiAccountCreated(context) || hasWebSessionCookie()
    }

    private fun hasWebSessionCookie(): Boolean {
        val cookie = CookieManager.getInstance().getCookie("https://app.example/login")
        // Any cookie stored for this URL counts; no particular cookie name is checked.
        return !cookie.isNullOrEmpty()
    }
}
