/*
 * Robolectric tests that drive each sign-in flow from the inbox's Lumi row against the in-process
 * LumiServer: quick account by phone code, password login, account creation, password reset,
 * phone-code login and Google sign-in. Each test resets the server and cookies, launches
 * MainActivity and taps the first inbox row. It then reaches each screen with top, which waits
 * until that fragment is the last one added. Success is judged by showsLumiThread and often by the
 * account LumiServer then holds. Steps that call the server are followed by waitUntil, while form
 * checks are asserted straight after the click.
 */
package ke.co.ulizianowai.lumiapp.auth

import LumiServer
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.AppHost
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.TestServer
import ke.co.ulizianowai.lumiapp.databinding.FragmentCreateAccountBinding
import ke.co.ulizianowai.lumiapp.databinding.FragmentForgotPasswordBinding
import ke.co.ulizianowai.lumiapp.databinding.FragmentLoginBinding
import ke.co.ulizianowai.lumiapp.databinding.FragmentPhoneOtpLoginBinding
import ke.co.ulizianowai.lumiapp.databinding.FragmentQuickAccountBinding
import ke.co.ulizianowai.lumiapp.sms.ConversationListFragment
import ke.co.ulizianowai.lumiapp.sms.ThreadFragment
import ke.co.ulizianowai.lumiapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The sign-in screens, each reached from the inbox's Uliza Lumi row, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInScreensTest : AppHost() {

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through controller on every use, so after a relaunch it gives the new activity.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() = TestServer.reset()

    /** Starts the app and taps the Uliza Lumi row of the inbox. */
    private fun startAndTapLumi() {
        controller = launch()
        activity.findViewById<RecyclerView>(R.id.conversationList).rows()[0].performClick()
        idle()
    }

    /**
     * Waits up to waitUntil's default 10 seconds for a fragment of type F to be the last one in
     * the fragment manager, then returns its view. The type is reified so that the is check can
     * run.
     */
    private inline fun <reified F : Fragment> top(): View {
        waitUntil { activity.supportFragmentManager.fragments.lastOrNull() is F }
        return activity.supportFragmentManager.fragments.last().requireView()
    }

    private fun quickAccount() = FragmentQuickAccountBinding.bind(top<QuickAccountFragment>())

    /** Login from the quick-account screen's sign-in link, once its session check shows the form. */
    private fun login(): FragmentLoginBinding {
        quickAccount().signInLink.performClick()
        // The login form is shown only after the fragment's session check has finished. Acting
        // before that would touch a hidden form.
        return FragmentLoginBinding.bind(top<LoginFragment>()).also { b -> waitUntil { b.formGroup.isShown } }
    }

    /**
     * Matches on the address argument, so any other ThreadFragment does not count.
     */
    private fun showsLumiThread() = activity.supportFragmentManager.fragments
        .any { it is ThreadFragment && it.arguments?.getString("address") == "Lumi" }

    /**
     * True only if the view is visible and holds exactly the given string resource.
     */
    private fun shows(view: TextView, text: Int) = view.isShown && view.text.toString() == activity.getString(text)

    /** Registers an account on the stand-in and drops its session, so only the password signs in. */
    private fun existingAccount() {
        // signIn registers through AuthApi, which leaves a session cookie. Clearing the cookies
        // keeps the account but forces the password path.
        TestServer.signIn()
        CookieManager.getInstance().removeAllCookies(null)
    }

    @Test
    fun quickAccountTakesPhoneCodeAndCredentialsThenOpensLumiAndLaterLetsTheRowStraightThrough() {
        startAndTapLumi()
        val b = quickAccount()
        // The typed local number is keyed as +254722000111 below, which is the form LumiServer
        // records the code under.
        b.phoneInput.setText("0722 000 111")
        b.termsCheckbox.isChecked = true
        b.continueButton.performClick()
        waitUntil { b.codeStepGroup.isShown }
        assertTrue(shows(b.infoText, R.string.quick_account_code_sent))

        // The code that the server recorded for that number.
        b.codeInput.setText(LumiServer.sentCodes["+254722000111"])
        b.verifyButton.performClick()
        waitUntil { b.credentialsStepGroup.isShown }
        b.credentialsEmailInput.setText("achieng@mail.example")
        b.credentialsPasswordInput.setText("Nairobi#2026")
        b.finishButton.performClick()
        waitUntil { showsLumiThread() }
        // Finishing removes the quick-account screen instead of leaving it behind the thread.
        assertFalse(activity.supportFragmentManager.fragments.any { it is QuickAccountFragment })
        assertEquals("achieng@mail.example", LumiServer.findAccount("+254722000111").email)

        // Destroys the first activity. startAndTapLumi then makes a new controller, and the
        // session cookie from the first run lets the row open the thread directly.
        controller.pause().stop().destroy()
        startAndTapLumi()
        waitUntil { showsLumiThread() }
        assertFalse(activity.supportFragmentManager.fragments.any { it is QuickAccountFragment })
    }

    @Test
    fun quickAccountPhoneErrors() {
        startAndTapLumi()
        val b = quickAccount()
        // The field keeps its "254" prefix, so clearing it leaves a number too short to be valid.
        b.phoneInput.setText("")
        b.termsCheckbox.isChecked = true
        b.continueButton.performClick()
        // This check runs before any request, so no wait is needed.
        assertTrue(shows(b.errorText, R.string.quick_account_error_invalid_phone))
        // Backspace on the bare prefix, or a digit deleted inside it, leaves the prefix whole.
        b.phoneInput.text.delete(2, 3)
        assertEquals("254", b.phoneInput.text.toString())

        b.phoneInput.setText("0799 111 222")
        // Removes the second character, which lies inside the prefix. The result still starts with
        // 254 and has no leading 0.
        b.phoneInput.text.delete(1, 2)
        assertEquals("254799111222", b.phoneInput.text.toString())
        b.termsCheckbox.isChecked = false
        b.continueButton.performClick()
        // The terms check also comes before any request, and only after the phone number passes.
        assertTrue(shows(b.errorText, R.string.quick_account_error_terms))

        b.termsCheckbox.isChecked = true
        // The number and terms pass, but LumiServer holds no account for that number, so the reply
        // offers the full-account link instead.
        b.continueButton.performClick()
        waitUntil { b.createFullAccountLink.isShown }
        assertTrue(shows(b.errorText, R.string.quick_account_error_no_account))
        b.createFullAccountLink.performClick()
        // Fails through waitUntil if the create-account screen never comes up.
        top<CreateAccountFragment>()
    }

    @Test
    fun aSessionCookieAloneLetsTheLumiRowStraightThrough() {
        // The cookie exists before launch, so the quick-account screen is skipped.
        TestServer.signIn()
        startAndTapLumi()
        waitUntil { showsLumiThread() }
    }

    @Test
    fun loginRejectsAWrongPasswordAndSignsInWithTheRightOneAndBackReturnsToTheInbox() {
        existingAccount()
        startAndTapLumi()
        val b = login()
        b.identifierInput.setText("wanjiku")
        b.passwordInput.setText("wrong-password")
        b.loginButton.performClick()
        waitUntil { b.errorText.isShown }
        assertTrue(shows(b.errorText, R.string.login_error_invalid))

        b.passwordInput.setText("Secret#2026")
        b.loginButton.performClick()
        waitUntil { showsLumiThread() }

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Back from the thread goes straight to the inbox, because no sign-in screen is left on
        // the back stack.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(listOf(ConversationListFragment::class.java), activity.supportFragmentManager.fragments.map { it.javaClass })
    }

    @Test
    fun anExistingSessionSkipsTheLoginForm() {
        startAndTapLumi()
        // The session appears only after the quick-account screen is up, so the sign-in link has
        // to check the session again.
        TestServer.signIn()
        quickAccount().signInLink.performClick()
        waitUntil { showsLumiThread() }
        assertFalse(activity.supportFragmentManager.fragments.any { it is LoginFragment })
    }

    @Test
    fun aLumiAuthIntentRechecksTheSession() {
        startAndTapLumi()
        quickAccount()
        TestServer.signIn()
        // Delivering this intent to the running activity makes it check the session again, and the
        // check now succeeds.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lumi://auth")))
        waitUntil { showsLumiThread() }
    }

    @Test
    fun createAccountChecksTheFormThenRegistersAndGoesOn() {
        startAndTapLumi()
        login().createAccountLink.performClick()
        val b = FragmentCreateAccountBinding.bind(top<CreateAccountFragment>())
        b.nameInput.setText("otieno")
        b.emailInput.setText("otieno@mail.example")
        b.phoneInput.setText("0711 222 333")
        b.passwordInput.setText("Kisumu#2026")
        b.confirmPasswordInput.setText("Kisumu#2025")
        b.termsCheckbox.isChecked = true
        b.createAccountButton.performClick()
        // The form catches the mismatch before any request, so the error is asserted without
        // waiting.
        assertTrue(shows(b.errorText, R.string.create_account_error_passwords_no_match))

        b.confirmPasswordInput.setText("Kisumu#2026")
        b.createAccountButton.performClick()
        waitUntil { showsLumiThread() }
        // The phone number entered as 0711 222 333 is stored as +254711222333.
        assertEquals("+254711222333", LumiServer.findAccount("otieno").phone)
    }

    @Test
    fun forgotPasswordSendsACodeAndResetsWithItSoTheNewPasswordSignsIn() {
        existingAccount()
        startAndTapLumi()
        login().forgotPasswordLink.performClick()
        val b = FragmentForgotPasswordBinding.bind(top<ForgotPasswordFragment>())
        b.identifierInput.setText("wanjiku@mail.example")
        b.sendCodeButton.performClick()
        waitUntil { b.resetGroup.isShown }
        // The email used to request the code is carried into the reset form.
        assertEquals("wanjiku@mail.example", b.emailInput.text.toString())
        // A resend made right after the first request is refused as rate-limited. The send button
        // being enabled again marks that the reply has come back.
        b.resendCodeLink.performClick()
        waitUntil { b.sendCodeButton.isEnabled }
        assertTrue(shows(b.requestStatusText, R.string.forgot_password_error_rate_limited))

        val code = LumiServer.sentCodes["wanjiku@mail.example"]!!
        // Picks a code that is sure to differ from the real one: 111111 if the real code is
        // 000000, otherwise 000000.
        b.codeInput.setText(if (code == "000000") "111111" else "000000")
        b.newPasswordInput.setText("Mombasa#2026")
        b.resetPasswordButton.performClick()
        waitUntil { b.resetStatusText.isShown }
        assertTrue(shows(b.resetStatusText, R.string.reset_password_error_invalid_code))

        // The real code resets the password and leads back to the login form, where only the new
        // password is tried.
        b.codeInput.setText(code)
        b.resetPasswordButton.performClick()
        val form = FragmentLoginBinding.bind(top<LoginFragment>())
        form.identifierInput.setText("wanjiku@mail.example")
        form.passwordInput.setText("Mombasa#2026")
        form.loginButton.performClick()
        waitUntil { showsLumiThread() }
    }

    @Test
    fun phoneCodeLoginTakesTheSameThreeSteps() {
        startAndTapLumi()
        login().phoneOtpLink.performClick()
        val b = FragmentPhoneOtpLoginBinding.bind(top<PhoneOtpLoginFragment>())
        b.phoneInput.setText("0733 444 555")
        b.sendCodeButton.performClick()
        waitUntil { b.codeStepGroup.isShown }

        b.codeInput.setText(LumiServer.sentCodes["+254733444555"])
        b.verifyButton.performClick()
        waitUntil { b.credentialsStepGroup.isShown }
        b.credentialsEmailInput.setText("kamau@mail.example")
        b.credentialsPasswordInput.setText("Nakuru#2026")
        b.finishButton.performClick()
        // The terms box is checked only at this last step, and the check makes no request.
        assertTrue(shows(b.errorText, R.string.error_terms_required))

        b.termsCheckbox.isChecked = true
        b.finishButton.performClick()
        waitUntil { showsLumiThread() }
        assertEquals("kamau@mail.example", LumiServer.findAccount("+254733444555").email)
    }

    @Test
    fun googleSignInOpensTheStandInsRedirectUrlInACustomTab() {
        startAndTapLumi()
        login().googleSignInButton.performClick()
        // The launch does not happen at once, so the test waits until a started activity is
        // recorded.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The Custom Tabs session extra shows the intent opens a Custom Tab and not a plain
        // browser view.
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"))
        assertTrue(intent.dataString!!, intent.dataString!!.startsWith("https://app.example/chat/auth/google/consent?state="))
    }
}
