/*
 * Tests two things: the bills catalogue, which places calls to service codes, and the app's online
 * detection. For the catalogue, the tests register call-capable phone accounts with TelecomManager
 * and map each one to a TelephonyManager for its subscription id, so the app can pick the account
 * that matches the preferred SIM. The resulting call or dial intent is read from Robolectric's
 * queue of started activities. The connectivity test combines network capabilities set through the
 * ConnectivityManager shadow with the server being stopped or running, and checks
 * NetworkStateHolder.isOnline after each change.
 */
package ke.co.ulizianowai.lumiapp.more

import LumiServer
import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.TestServer
import ke.co.ulizianowai.lumiapp.settings.AppPreferences
import ke.co.ulizianowai.lumiapp.sms.NetworkStateHolder
import ke.co.ulizianowai.lumiapp.sms.ThreadFragment
import ke.co.ulizianowai.lumiapp.ussd.BillsUtilitiesFragment
import ke.co.ulizianowai.lumiapp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class BillsConnectivityTest : MoreScreens() {

    private fun openBills(activity: MainActivity): RecyclerView {
        inboxMenu(activity, R.id.action_bills_utilities)
        return activity.screen<BillsUtilitiesFragment>().findViewById(R.id.serviceList)
    }

    /** A call-capable SIM account whose TelephonyManager reports [subId]. */
    private fun simAccount(subId: Int): PhoneAccountHandle {
        // The handle's id includes subId, so each subscription gets its own account.
        val handle = PhoneAccountHandle(ComponentName("com.android.phone", "Telephony"), "sim$subId")
        val telecom = app.getSystemService(TelecomManager::class.java)
        telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM $subId").build())
        shadowOf(telecom).enablePhoneAccount(handle, true)
        // A TelephonyManager bound to subId is built through reflection. The shadow then returns
        // it for this handle, so the app can read the handle's subscription id.
        val forSub = ReflectionHelpers.callConstructor(TelephonyManager::class.java,
            ClassParameter.from(Context::class.java, app), ClassParameter.from(Int::class.javaPrimitiveType, subId))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setTelephonyManagerForHandle(handle, forSub)
        return handle
    }

    @Test
    fun theCatalogueListsByCategoryAndATapCallsTheCodeThroughThePreferredSim() {
        // Accounts are registered for subscriptions 3 and 7, with 7 preferred. The call must use
        // the second account, not the first one registered.
        simAccount(3)
        val airtel = simAccount(7)
        AppPreferences.setPreferredSubscriptionId(app, 7)
        val activity = start()
        val list = openBills(activity)
        // The first two rows are flattened to their visible texts: the category header's single
        // text, then the first service's three texts.
        assertEquals(listOf("Primary Utilities & Mobile Money", "MS", "M-PESA (Safaricom)", "*334#"),
            list.rows().take(2).flatMap { it.texts() })

        list.rowWith("M-PESA (Safaricom)")!!.performClick()
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The "#" of the code appears as %23 in the tel: URI.
        assertEquals("tel:*334%23", call.dataString)
        // The call carries the handle of the preferred SIM, subscription 7.
        assertEquals(airtel, call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle::class.java))
    }

    @Test
    fun withoutCallPermissionATapOpensTheDialer() {
        // With CALL_PHONE denied, a tap asks for the permission instead of calling.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        val activity = start()
        openBills(activity).rowWith("KPLC Prepaid/Postpaid")!!.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        // The permission result is delivered by hand as denied. The app then falls back to
        // ACTION_DIAL with the same code and shows a toast.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()

        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:*977%23", dial.dataString)
        assertEquals(app.getString(R.string.ussd_permission_denied_fallback), ShadowToast.getTextOfLatestToast())
    }

    /** Capabilities that match the monitor's internet request, plus [extra]. */
    private fun internet(vararg extra: Int) = ShadowNetworkCapabilities.newInstance().also { caps ->
        for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED) + extra.toList())
            // INTERNET and NOT_VCN_MANAGED are always added. Calling internet() with no extras
            // therefore gives capabilities without VALIDATED, which the last step uses.
            shadowOf(caps).addCapability(c)
    }

    @Test
    fun theProbeOfTheServerMakesTheAppOnlineSoLumiOffersDataAndWithoutItItStaysOffline() {
        // The shadow's default active network. Its capabilities are changed later to simulate
        // validation being gained and lost.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Callbacks must be enabled, or setNetworkCapabilities never reaches the app's network
        // callbacks.
        connectivity.setNetworkCallbacksEnabled(true)
        // The server is stopped before launch, so the probe fails even though the system reports a
        // validated network.
        LumiServer.stop()
        val activity: MainActivity
        try {
            activity = start()
            // The system reports a validated internet connection (the host's part).
            connectivity.setNetworkCapabilities(network, internet(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            // Advances the clock 45 s, sleeps one real second for background work, then drains the
            // main looper, so a probe has run against the stopped server.
            passSeconds(45)
            Thread.sleep(1_000)
            idle()
            assertFalse(NetworkStateHolder.isOnline)
        } finally {
            LumiServer.start()
        }
        // Another 45 s lets a probe run again, now against the running server.
        passSeconds(45)
        waitUntil { NetworkStateHolder.isOnline }
        // Online and signed in, the Lumi thread offers sending over data (its send-mode selector).
        TestServer.signIn()
        activity.findViewById<View>(R.id.lumiFab).performClick()
        idle()
        assertEquals(View.VISIBLE, activity.screen<ThreadFragment>().findViewById<View>(R.id.simSelectorButton).visibility)

        // Wi-Fi comes and goes while this network stays validated: the app stays online.
        val wifi = ShadowNetwork.newInstance(2)
        connectivity.setNetworkCapabilities(wifi, internet(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        idle()
        connectivity.networkCallbacks.forEach { it.onLost(wifi) }
        idle()
        assertTrue(NetworkStateHolder.isOnline)

        // The system no longer validating the network takes the app offline at once.
        connectivity.setNetworkCapabilities(network, internet())
        idle()
        assertFalse(NetworkStateHolder.isOnline)
    }
}
