/*
 * Checks the account and settings screens against the server's account record. Each test starts
 * the activity, reaches a screen through the inbox or Lumi menu, and waits for the asynchronous
 * profile load before asserting. Edits are confirmed by polling the server's account fields. The
 * SIM test uses Robolectric's SubscriptionManager shadow to present two SIMs, and checks that the
 * chosen SIM persists in AppPreferences after leaving and reopening settings.
 */
package ke.co.ulizianowai.lumiapp.more

import LumiServer
import android.telephony.SubscriptionManager
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.TestServer
import ke.co.ulizianowai.lumiapp.account.AccountFragment
import ke.co.ulizianowai.lumiapp.settings.AppPreferences
import ke.co.ulizianowai.lumiapp.settings.SettingsFragment
import ke.co.ulizianowai.lumiapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest : MoreScreens() {

    private fun openAccount(): View {
        val activity = start()
        lumiMenu(activity, R.id.action_account)
        return activity.screen<AccountFragment>()
    }

    @Test
    fun accountShowsTheServersProfile() {
        TestServer.signIn()
        // The name is changed on the server only, so it appears on screen only once the profile
        // has been fetched.
        LumiServer.findAccount("wanjiku").name = "Wanjiku Achieng"
        val screen = openAccount()
        waitUntil { screen.text(R.id.nameText) == "Wanjiku Achieng" }
        assertEquals("wanjiku@mail.example", screen.text(R.id.emailText))
        assertEquals("+254712345678", screen.text(R.id.phoneText))
        // When signed in, the status line stays gone.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.statusText).visibility)
    }

    @Test
    fun accountSignedOutSaysSo() {
        AppPreferences.setLumiAccountCreated(app, true) // an account on this phone, its session gone
        val screen = openAccount()
        // Without a session, the status line turns visible with the not-logged-in text, and the
        // phone field falls back to the not-available string.
        waitUntil { screen.findViewById<View>(R.id.statusText).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.account_not_logged_in), screen.text(R.id.statusText))
        assertEquals(app.getString(R.string.account_not_available), screen.text(R.id.phoneText))
    }

    @Test
    fun settingsLoadsTheProfileSavesChangesAndTheLocationSwitch() {
        TestServer.signIn()
        val account = LumiServer.findAccount("wanjiku")
        account.name = "Wanjiku Achieng"; account.location = "Kisumu"
        val activity = start()
        inboxMenu(activity, R.id.action_settings)
        val screen = activity.screen<SettingsFragment>()
        val name = screen.findViewById<EditText>(R.id.nameInput)
        val save = screen.findViewById<View>(R.id.saveProfileButton)
        // Waits for the fetched profile to fill the name field before reading any other field.
        waitUntil { name.text.toString() == "Wanjiku Achieng" }
        assertEquals("Kisumu", screen.findViewById<EditText>(R.id.locationInput).text.toString())
        // The account is on the free plan, and its web balance of 5 is formatted into the balance
        // string.
        assertEquals(app.getString(R.string.settings_plan_free), screen.text(R.id.planText))
        assertEquals(app.getString(R.string.settings_web_balance, 5), screen.text(R.id.webBalanceText))
        // Save stays hidden while the fields match the loaded profile. It appears after an edit
        // and hides again once the save has reached the server.
        assertEquals(View.GONE, save.visibility)

        name.setText("Wanjiku A. Otieno")
        assertEquals(View.VISIBLE, save.visibility)
        save.performClick()
        waitUntil { account.name == "Wanjiku A. Otieno" }
        assertEquals(View.GONE, save.visibility)

        // Sharing starts on. One tap turns it off both on the server and in the local preference.
        screen.findViewById<SwitchCompat>(R.id.locationSwitch).performClick()
        waitUntil { !account.locationShared }
        assertFalse(AppPreferences.isLocationSharingEnabled(app))

        // The footer text is a Spanned carrying two URLSpans, terms first and privacy second.
        val footer = screen.findViewById<TextView>(R.id.footerCopyrightText).text as Spanned
        assertEquals(listOf("https://vendor.example/terms-and-conditions", "https://vendor.example/privacy-policy"),
            footer.getSpans(0, footer.length, URLSpan::class.java).map { it.url })
    }

    @Test
    fun withTwoSimsThePickedSimIsKept() {
        // Two SIMs: id 3 in slot index 0 and id 7 in slot index 1.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setCarrierName("Safaricom").setSimSlotIndex(0).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(7).setCarrierName("Airtel").setSimSlotIndex(1).buildSubscriptionInfo(),
        )
        val activity = start()
        inboxMenu(activity, R.id.action_settings)
        val sims = activity.screen<SettingsFragment>().findViewById<RadioGroup>(R.id.simRadioGroup)
        // The radio group has one button for each active SIM.
        assertEquals(2, sims.childCount)
        // With no choice stored yet, the first SIM's id 3 counts as preferred.
        assertEquals(3, AppPreferences.getPreferredSubscriptionId(app))
        // Tapping the second button stores id 7 at once.
        sims.getChildAt(1).performClick()
        assertEquals(7, AppPreferences.getPreferredSubscriptionId(app))

        // popBackStack leaves settings, so reopening builds a new radio group from the stored
        // preference.
        activity.supportFragmentManager.popBackStack()
        inboxMenu(activity, R.id.action_settings)
        val again = activity.screen<SettingsFragment>().findViewById<RadioGroup>(R.id.simRadioGroup)
        assertTrue((again.getChildAt(1) as RadioButton).isChecked)
        // The label uses the one-based slot: slot index 1 gives "slot 2".
        assertEquals("Airtel — slot 2", (again.getChildAt(1) as RadioButton).text.toString())
    }
}
