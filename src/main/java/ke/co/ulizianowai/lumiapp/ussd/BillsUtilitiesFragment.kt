/*
 * Shows the USSD catalogue and dials the code the user taps. A tap checks CALL_PHONE: if it is
 * granted, `dialCall` places the call with ACTION_CALL and may route it through the preferred SIM.
 * Otherwise the service is stored in `pendingService` and the permission is requested, and the
 * result callback either dials or opens the dialer. Any failure ends in `openDialerFallback`,
 * which pre-fills the system dialer and shows a toast explaining why. The binding exists only
 * between `onCreateView` and `onDestroyView`, and both dialing methods check it first.
 */
package ke.co.ulizianowai.lumiapp.ussd

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.databinding.FragmentBillsUtilitiesBinding
import ke.co.ulizianowai.lumiapp.settings.AppPreferences

class BillsUtilitiesFragment : Fragment() {

    private var _binding: FragmentBillsUtilitiesBinding? = null
    /**
     * This throws if it is read outside the view's lifetime, that is, before `onCreateView` or
     * after `onDestroyView`.
     */
    private val binding get() = _binding!!

    /** Service the user tapped that we couldn't dial yet because they were asked for CALL_PHONE. */
    private var pendingService: UssdService? = null

    /**
     * The launcher is registered in a property initializer, so registration happens before the
     * fragment is created, which the result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val service = pendingService ?: return@registerForActivityResult
        pendingService = null
        if (granted) {
            dialCall(service)
        } else {
            openDialerFallback(service, permissionDenied = true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentBillsUtilitiesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }

        binding.serviceList.layoutManager = LinearLayoutManager(requireContext())
        binding.serviceList.adapter = BillsUtilitiesAdapter(UssdCatalog.categories, ::onServiceTapped)
    }

    private fun onServiceTapped(service: UssdService) {
        val granted = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            dialCall(service)
        } else {
            // Only one service can be pending at a time. A second tap before the result arrives
            // overwrites the first.
            pendingService = service
            permissionLauncher.launch(Manifest.permission.CALL_PHONE)
        }
    }

    /** Direct-call path: ACTION_CALL with MMI code encoded + optional preferred SIM. */
    private fun dialCall(service: UssdService) {
        // Does nothing once the view has been destroyed.
        if (_binding == null) return
        try {
            // '#' is percent-encoded so it isn't read as a URI fragment.
            val encoded = service.code.replace("#", Uri.encode("#"))
            // For example, "*334#" becomes "tel:*334%23".
            val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$encoded"))

            // Route the call through the user's preferred SIM, when one is set.
            val preferredSub = AppPreferences.getPreferredSubscriptionId(requireContext())
            // INVALID_SUBSCRIPTION_ID means no SIM preference is set. The version check matches
            // the API level that `resolvePhoneAccountHandle` needs.
            if (preferredSub != SubscriptionManager.INVALID_SUBSCRIPTION_ID &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ) {
                // When no account matches, the extra is left out and the system chooses which SIM
                // places the call.
                resolvePhoneAccountHandle(preferredSub)?.let { handle ->
                    callIntent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                }
            }

            // The "dialing" toast appears only if `startActivity` returned without throwing.
            startActivity(callIntent)
            Toast.makeText(
                requireContext(),
                getString(R.string.ussd_dialing, service.name),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: SecurityException) {
            // Calling isn't permitted, so hand the code to the dialer instead.
            openDialerFallback(service, permissionDenied = true)
        } catch (e: Exception) {
            // Any other failure, such as no activity handling ACTION_CALL, opens the dialer with
            // the generic failure message instead of the permission message.
            openDialerFallback(service, permissionDenied = false)
        }
    }

    /** Find the PhoneAccountHandle whose SIM matches the user's preferred subscription. */
    private fun resolvePhoneAccountHandle(preferredSubId: Int): PhoneAccountHandle? {
        // Returning null on older releases lets callers treat "no handle" and "unsupported" the
        // same way. A TelephonyManager reports its subscription id only from Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return try {
            val telecom = requireContext().getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                ?: return null
            val telephony = requireContext().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return null
            // Picks the first call-capable account whose TelephonyManager reports the preferred
            // subscription id, or null if none does. Any exception during the lookup also yields
            // null, so dialing proceeds without a SIM choice.
            telecom.callCapablePhoneAccounts.firstOrNull { handle ->
                telephony.createForPhoneAccountHandle(handle)?.subscriptionId == preferredSubId
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Fallback path: open the system dialer with the code pre-filled. */
    private fun openDialerFallback(service: UssdService, permissionDenied: Boolean) {
        if (_binding == null) return
        try {
            // Same '#' encoding as the direct-call path.
            val encoded = service.code.replace("#", Uri.encode("#"))
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$encoded")))
        } catch (e: Exception) {
            // If no dialer can be opened, this is the only toast shown, and the early return skips
            // the reason message below.
            Toast.makeText(requireContext(), getString(R.string.ussd_dialer_unavailable), Toast.LENGTH_SHORT).show()
            return
        }
        // The reason shown depends on the caller: a permission refusal or a SecurityException
        // counts as denied, and every other failure counts as a generic failure.
        val msg = if (permissionDenied) R.string.ussd_permission_denied_fallback else R.string.ussd_failed
        Toast.makeText(requireContext(), getString(msg), Toast.LENGTH_LONG).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view hierarchy. Pending dial paths then see null and
        // return early.
        _binding = null
    }
}
