/*
 * Runs a bottom-sheet purchase flow: the user picks a bundle from one of two tabbed lists, enters
 * a phone number, starts a payment and then waits while its status is polled. The active tab
 * (activeKind) decides which adapter, cache and loading result are in use. Each tab's list is
 * fetched on first open and reused once it loads. Every coroutine runs in the view lifecycle scope
 * and checks _binding after each suspension, because the view may be gone by then. The
 * paymentCompleted flag, set only by polling, is handed back to the parent fragment manager as the
 * result.
 */
package ke.co.ulizianowai.lumiapp.payments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.databinding.FragmentPaymentModalBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bundle-purchase modal, presented as a bottom sheet.
 *
 * Created via [newInstance] (with renews-at context) or
 * [newStandaloneInstance] (generic billing copy).
 *
 * Flow:
 *  1. Web/SMS tabs, each with its own cached bundle list, loaded
 *     lazily on first tab open.
 *  2. Phone field: a Safaricom number (07XXXXXXXX, 01XXXXXXXX,
 *     254XXXXXXXXX or +254XXXXXXXXX).
 *  3. Pay button: initiate the payment, then poll its status every
 *     3s for up to 40 attempts until COMPLETED or FAILED.
 *
 * The outcome is delivered as a fragment result under [RESULT_KEY]
 * when the view is destroyed.
 */
class PaymentModalFragment : BottomSheetDialogFragment() {

    private var _binding: FragmentPaymentModalBinding? = null
    /**
     * Throws outside the onCreateView to onDestroyView window, which is why the coroutines test
     * _binding instead of calling this getter after a suspension.
     */
    private val binding get() = _binding!!

    private lateinit var webAdapter: BundleAdapter
    private lateinit var smsAdapter: BundleAdapter

    /**
     * Null means not loaded yet or the last load failed or came back stale. A loaded empty list is
     * cached too, and shows the empty message rather than reloading.
     */
    private var webBundlesCache: List<Bundle>? = null
    private var smsBundlesCache: List<Bundle>? = null
    /**
     * Besides picking the adapter, this lets a finished load notice that the user has since
     * switched tabs.
     */
    private var activeKind: BundleKind = BundleKind.WEB

    /**
     * At most one poll runs at a time. It is cancelled before a new poll starts and in
     * onDestroyView.
     */
    private var pollingJob: Job? = null
    /**
     * Only ever set to true, so a later failed attempt in the same modal cannot clear an earlier
     * success.
     */
    private var paymentCompleted = false

    companion object {
        const val TAG = "PaymentModalFragment"
        const val RESULT_KEY = "payment_modal_result"

        /** True only when at least one bundle payment actually completed. */
        const val RESULT_COMPLETED = "completed"

        private const val ARG_RENEWS_AT = "renews_at"
        private const val ARG_HAD_PAID_BUNDLE = "had_paid_bundle"
        private const val ARG_STANDALONE = "standalone"

        /**
         * 40 attempts at 3000 ms each give about 120 s of waiting, plus request time, before the
         * timeout message.
         */
        private const val POLL_INTERVAL_MS = 3000L
        private const val POLL_MAX_ATTEMPTS = 40

        fun newInstance(renewsAt: String?, hadPaidBundle: Boolean): PaymentModalFragment =
            PaymentModalFragment().apply {
                // renewsAt may be null. formatRenewsAt then returns null and the generic subtitle
                // is shown.
                arguments = bundleOf(
                    ARG_RENEWS_AT to renewsAt,
                    ARG_HAD_PAID_BUNDLE to hadPaidBundle,
                    ARG_STANDALONE to false,
                )
            }

        /**
         * Same modal, but with the billing title and subtitle instead of
         * the renews-at context.
         */
        fun newStandaloneInstance(): PaymentModalFragment =
            PaymentModalFragment().apply {
                arguments = bundleOf(ARG_STANDALONE to true)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: android.os.Bundle?,
    ): View {
        _binding = FragmentPaymentModalBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments at all this falls to the renews-at branch.
        if (arguments?.getBoolean(ARG_STANDALONE, false) == true) {
            binding.titleText.setText(R.string.payment_modal_title_billing)
            binding.subtitleText.setText(R.string.payment_modal_subtitle_billing)
        } else {
            binding.subtitleText.text = formatRenewsAt(arguments?.getString(ARG_RENEWS_AT))
                ?: getString(R.string.payment_modal_subtitle_generic)
        }

        // Each tab keeps its own adapter, so a selection survives switching tabs and returning.
        webAdapter = BundleAdapter { updatePayButtonEnabled() }
        smsAdapter = BundleAdapter { updatePayButtonEnabled() }
        binding.bundleList.layoutManager = LinearLayoutManager(requireContext())

        binding.tabWeb.setOnClickListener { switchTab(BundleKind.WEB) }
        binding.tabSms.setOnClickListener { switchTab(BundleKind.SMS) }

        // The error text shows for both a failed load and an empty list, so tapping it re-requests
        // the active tab in either case.
        binding.bundlesErrorText.setOnClickListener { loadBundles(activeKind, forceReload = true) }

        binding.payButton.setOnClickListener { onPayClicked() }

        switchTab(BundleKind.WEB)
    }

    private fun switchTab(kind: BundleKind) {
        activeKind = kind
        // A resource id of 0 clears the background of the unselected tab.
        binding.tabWeb.setBackgroundResource(
            if (kind == BundleKind.WEB) R.drawable.bg_tab_selected else 0,
        )
        binding.tabSms.setBackgroundResource(
            if (kind == BundleKind.SMS) R.drawable.bg_tab_selected else 0,
        )

        binding.bundleList.adapter = if (kind == BundleKind.WEB) webAdapter else smsAdapter

        val cache = if (kind == BundleKind.WEB) webBundlesCache else smsBundlesCache
        if (cache != null) {
            showBundles(cache)
        } else {
            // If the user switches away and back before a load finishes, a second request is
            // launched. Only the one matching activeKind when it returns is shown and cached.
            loadBundles(kind, forceReload = false)
        }
        // The button state must follow the adapter just attached, not the previous tab's
        // selection.
        updatePayButtonEnabled()
    }

    private fun loadBundles(kind: BundleKind, forceReload: Boolean) {
        binding.bundlesErrorText.visibility = View.GONE
        binding.bundleList.visibility = View.GONE
        binding.bundlesLoading.visibility = View.VISIBLE

        viewLifecycleOwner.lifecycleScope.launch {
            val result = if (kind == BundleKind.WEB) {
                PaymentApi.getWebBundles(requireContext())
            } else {
                PaymentApi.getSmsBundles(requireContext())
            }
            // tab could've switched while this was in flight
            if (_binding == null || kind != activeKind) return@launch

            // Caches only results that passed the staleness check, so a dropped result leaves that
            // tab to load again when it is next opened.
            result.onSuccess { bundles ->
                if (kind == BundleKind.WEB) webBundlesCache = bundles else smsBundlesCache = bundles
                showBundles(bundles)
            }.onFailure {
                // The cache stays null here, so reopening the tab retries automatically.
                binding.bundlesLoading.visibility = View.GONE
                binding.bundleList.visibility = View.GONE
                binding.bundlesErrorText.visibility = View.VISIBLE
                binding.bundlesErrorText.text = getString(R.string.payment_modal_bundles_load_error)
            }
        }
    }

    private fun showBundles(bundles: List<Bundle>) {
        binding.bundlesLoading.visibility = View.GONE
        if (bundles.isEmpty()) {
            binding.bundleList.visibility = View.GONE
            binding.bundlesErrorText.visibility = View.VISIBLE
            binding.bundlesErrorText.text = getString(R.string.payment_modal_bundles_empty)
            return
        }
        binding.bundlesErrorText.visibility = View.GONE
        binding.bundleList.visibility = View.VISIBLE
        // currentAdapter() matches the loaded kind here, because stale results returned before
        // reaching this point.
        currentAdapter().submit(bundles)
    }

    private fun currentAdapter(): BundleAdapter =
        if (activeKind == BundleKind.WEB) webAdapter else smsAdapter

    private fun updatePayButtonEnabled() {
        val canPay = currentAdapter().selectedBundle() != null
        // Only dims the button. isEnabled is controlled by setBusy, and onPayClicked repeats the
        // selection check with a toast.
        binding.payButton.alpha = if (canPay) 1f else 0.5f
    }

    private fun onPayClicked() {
        val bundle = currentAdapter().selectedBundle()
        if (bundle == null) {
            Toast.makeText(
                requireContext(),
                R.string.payment_modal_select_bundle_first,
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        // For example, "0712 345-678" becomes "0712345678" and then "+254712345678", which passes
        // validation.
        val phone = normalizePhone(binding.phoneInput.text.toString())
        if (!isValidMpesaPhone(phone)) {
            Toast.makeText(
                requireContext(),
                R.string.payment_modal_invalid_phone,
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        // Locks the tabs and phone field, so activeKind and the chosen bundle cannot change while
        // the payment is in flight.
        setBusy(true)
        binding.statusText.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            val result = PaymentApi.initiatePayment(requireContext(), phone, bundle.id)
            // If the view is gone, the result is dropped and no polling starts, so
            // paymentCompleted stays false.
            if (_binding == null) return@launch

            when (result) {
                is PaymentInitResult.Success -> {
                    binding.statusText.visibility = View.VISIBLE
                    binding.statusText.setTextColor(resources.getColor(R.color.time_text, null))
                    binding.statusText.text = getString(R.string.payment_modal_awaiting_pin)
                    val checkoutId = result.checkoutId
                    // Without a checkout id, the awaiting-PIN text stays on screen and the
                    // controls unlock without any success being recorded.
                    if (!checkoutId.isNullOrBlank()) {
                        pollStatus(checkoutId)
                    } else {
                        // no checkout id to poll against, can't confirm payment either way
                        setBusy(false)
                    }
                }
                is PaymentInitResult.Failure -> {
                    setBusy(false)
                    binding.statusText.visibility = View.VISIBLE
                    binding.statusText.setTextColor(resources.getColor(R.color.payment_error_text, null))
                    // A null error message is formatted as "Unknown error".
                    binding.statusText.text =
                        getString(R.string.payment_modal_init_error, result.error ?: "Unknown error")
                }
            }
        }
    }

    private fun pollStatus(checkoutId: String) {
        // Prevents two polls racing to update the same status text.
        pollingJob?.cancel()
        pollingJob = viewLifecycleOwner.lifecycleScope.launch {
            // The delay comes before each check, so the first status request happens after 3 s,
            // not immediately.
            repeat(POLL_MAX_ATTEMPTS) { attempt ->
                delay(POLL_INTERVAL_MS)
                if (_binding == null) return@launch

                // COMPLETED and FAILED end the coroutine. PENDING and ERROR are treated alike and
                // keep polling.
                when (PaymentApi.checkPaymentStatus(requireContext(), checkoutId)) {
                    PaymentStatus.COMPLETED -> {
                        onPaymentCompleted()
                        return@launch
                    }
                    PaymentStatus.FAILED -> {
                        setBusy(false)
                        binding.statusText.setTextColor(resources.getColor(R.color.payment_error_text, null))
                        binding.statusText.text = getString(R.string.payment_modal_failed)
                        return@launch
                    }
                    PaymentStatus.PENDING, PaymentStatus.ERROR -> {
                        // attempt is zero-based, so only attempt 39 shows the timeout. The loop
                        // then ends with the controls unlocked.
                        if (attempt == POLL_MAX_ATTEMPTS - 1) {
                            setBusy(false)
                            binding.statusText.setTextColor(resources.getColor(R.color.time_text, null))
                            binding.statusText.text = getString(R.string.payment_modal_timeout)
                        }
                    }
                }
            }
        }
    }

    private fun onPaymentCompleted() {
        // Set before dismissal so that onDestroyView reports true.
        paymentCompleted = true
        setBusy(false)
        binding.statusText.setTextColor(resources.getColor(R.color.payment_success_text, null))
        binding.statusText.text = getString(R.string.payment_modal_success)
        // Dismiss shortly after showing the success message.
        view?.postDelayed({
            // Skips dismiss() if the fragment was already removed during the 1.2 s wait. If view
            // is null, no dismissal is scheduled at all.
            if (isAdded) dismiss()
        }, 1_200L)
    }

    private fun setBusy(busy: Boolean) {
        binding.payButtonLoading.visibility = if (busy) View.VISIBLE else View.GONE
        // The label is cleared so that the spinner shows alone on the button.
        binding.payButton.text = if (busy) "" else getString(R.string.payment_modal_pay_button)
        binding.payButton.isEnabled = !busy
        binding.phoneInput.isEnabled = !busy
        binding.tabWeb.isEnabled = !busy
        binding.tabSms.isEnabled = !busy
    }

    /** Strips spaces and dashes and converts local forms to +254XXXXXXXXX. */
    private fun normalizePhone(raw: String): String {
        // Only spaces and dashes are removed. Other characters, such as parentheses, remain and
        // fail validation.
        var cleaned = raw.replace(" ", "").replace("-", "")
        // For example, "0112345678" drops its leading 0 and becomes "+254112345678".
        if (cleaned.matches(Regex("^07\\d{8}$")) || cleaned.matches(Regex("^01\\d{8}$"))) {
            cleaned = "+254" + cleaned.substring(1)
        } else if (cleaned.matches(Regex("^254\\d{9}$"))) {
            // "254712345678" becomes "+254712345678". Input already in +254 form passes through
            // unchanged.
            cleaned = "+" + cleaned
        }
        // Anything longer than the +254XXXXXXXXX form is returned whole, so validation refuses it.
        return cleaned
    }

    /**
     * Accepts exactly 13 characters: +2547 or +2541 followed by eight digits.
     */
    private fun isValidMpesaPhone(phone: String): Boolean =
        phone.matches(Regex("^\\+2547\\d{8}$")) || phone.matches(Regex("^\\+2541\\d{8}$"))

    private fun formatRenewsAt(iso: String?): String? {
        if (iso.isNullOrBlank()) return null
        return try {
            // A new formatter is created on each call, so no SimpleDateFormat instance is shared
            // between threads.
            val parsed = java.text.SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss",
                java.util.Locale.US,
            ).apply {
                // Fractional seconds and a trailing Z are stripped before parsing, and the
                // remaining timestamp is read as UTC.
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }.parse(iso.substringBefore(".").removeSuffix("Z"))
                ?: return null
            // Shows only the time of day, in the device's 12- or 24-hour preference and default
            // time zone.
            val formatted = android.text.format.DateFormat.getTimeFormat(requireContext())
                .format(parsed)
            getString(R.string.payment_modal_subtitle_renews, formatted)
        } catch (_: Exception) {
            // Any parse or formatting failure falls back to the generic subtitle through the
            // caller's elvis.
            null
        }
    }

    override fun onDestroyView() {
        // Cancelled before _binding is cleared, so no poll step runs against a torn-down view.
        pollingJob?.cancel()
        // Sent whenever the view is torn down, not only on dismissal, carrying whatever
        // paymentCompleted holds at that moment.
        parentFragmentManager.setFragmentResult(
            RESULT_KEY,
            bundleOf(RESULT_COMPLETED to paymentCompleted),
        )
        _binding = null
        super.onDestroyView()
    }
}
