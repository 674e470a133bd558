package ke.co.ulizianowai.lumiapp

import LumiServer
import android.os.Looper
import android.webkit.CookieManager
import ke.co.ulizianowai.lumiapp.auth.AuthApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The server stand-in (stubs/LumiServer.java) for tests: started once, emptied for each test. */
object TestServer {
    fun reset() {
        LumiServer.start()
        LumiServer.reset()
        CookieManager.getInstance().removeAllCookies(null)
    }

    /** Registers an account through the app's AuthApi, which keeps its session cookie. */
    fun signIn(username: String = "wanjiku", password: String = "Secret#2026") {
        val result = runBlocking {
            AuthApi.register(username, "$username@mail.example", password, "+254712345678", termsAccepted = true)
        }
        assertTrue("register: $result", result is AuthApi.RegisterResult.Success)
    }
}

/** Idles the main looper until [condition] holds; fails after [seconds]. */
fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
