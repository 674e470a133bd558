/*
 * Runs a three-screen sign-up inside one fragment by switching which view group is visible, not by
 * swapping fragments. attemptRequestCode validates the number and asks AuthApi to send a code,
 * attemptVerifyCode trades that code for a session cookie, and attemptSetCredentials sends the
 * cookie with email and password before handing control to MainActivity. verifiedPhone and
 * sessionCookie carry state between screens, so verifying needs an earlier successful request and
 * finishing needs an earlier successful verify. Each network call runs in the view lifecycle scope
 * and checks _binding before touching views.
 */
package ke.co.ulizianowai.lumiapp.auth

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.databinding.FragmentQuickAccountBinding
import ke.co.ulizianowai.lumiapp.settings.AppPreferences
import kotlinx.coroutines.launch

/**
 * Three-step quick account flow: request an SMS code for a Kenyan
 * mobile number, verify the code, then set email and password for
 * the account.
 */
class QuickAccountFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentQuickAccountBinding? = null
    /**
     * Throws outside that window, which is why every coroutine branch checks _binding before using
     * views.
     */
    private val binding get() = _binding!!

    /** The E.164 number the code was sent to, used by the verify step. */
    private var verifiedPhone: String? = null

    /** The session token from `smsUserVerifyOtp`, authorizing the
     *  credentials step. Held in memory only. */
    private var sessionCookie: String? = null

    /**
     * Each value maps to one view group in showStep, and only that group is shown.
     */
    enum class Step { PHONE, CODE, CREDENTIALS }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the root to the container
        // itself.
        _binding = FragmentQuickAccountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        KenyanPhoneInput.attach(binding.phoneInput)

        // Prefill with the device's own number when available,
        // converted to E.164 and shown without the leading "+".
        PhoneNumberHelper.tryGetDeviceNumber(requireContext())?.let { rawDevice ->
            KenyanPhoneInput.toE164OrNull(rawDevice)?.let { e164 ->
                val display = e164.removePrefix("+")
                // The stored form keeps the "+", so a number "+254…" is displayed as "254…".
                binding.phoneInput.setText(display)
                // Puts the cursor at the end of the prefilled text.
                binding.phoneInput.setSelection(display.length)
            }
        }

        // The step is not restored from savedInstanceState, so every newly created view starts on
        // the phone screen.
        showStep(Step.PHONE)

        binding.continueButton.setOnClickListener { attemptRequestCode() }
        binding.verifyButton.setOnClickListener { attemptVerifyCode() }
        binding.changeNumberLink.setOnClickListener {
            // Back to the phone step, forgetting the number and session.
            verifiedPhone = null
            // Clearing the cookie stops a later credentials attempt from using a session verified
            // for the old number.
            sessionCookie = null
            showStep(Step.PHONE)
        }

        binding.finishButton.setOnClickListener { attemptSetCredentials() }

        binding.viewTermsLink.setOnClickListener {
            // Opens the terms page in a Custom Tab with default builder settings.
            CustomTabsIntent.Builder().build()
                .launchUrl(requireContext(), Uri.parse("https://app.example/register#terms"))
        }

        binding.signInLink.setOnClickListener {
            // add plus addToBackStack keeps this fragment underneath, so Back returns to it with
            // its fields intact.
            parentFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, LoginFragment())
                .addToBackStack(null)
                .commit()
        }

        // Same pattern as the sign-in link, leading to the full registration screen instead.
        binding.createFullAccountLink.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, CreateAccountFragment())
                .addToBackStack(null)
                .commit()
        }

        // Captured by the click listener and reset to hidden each time the view is created, so it
        // assumes the field starts masked.
        var passwordVisible = false
        binding.toggleCredentialsPasswordVisibility.setOnClickListener {
            passwordVisible = !passwordVisible
            // Changing inputType can move the cursor, so it is put back at the end below.
            binding.credentialsPasswordInput.inputType = if (passwordVisible) {
                InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // ic_eye shows while the text is visible and ic_eye_off while it is masked.
            binding.toggleCredentialsPasswordVisibility.setImageResource(
                if (passwordVisible) R.drawable.ic_eye else R.drawable.ic_eye_off,
            )
            binding.credentialsPasswordInput.setSelection(
                binding.credentialsPasswordInput.text?.length ?: 0,
            )
        }
    }

    /**
     * Checks run in order: empty, format, terms, device mismatch. The first failure shows its
     * error and returns before any network call.
     */
    private fun attemptRequestCode() {
        val rawPhone = binding.phoneInput.text?.toString()?.trim().orEmpty()
        val termsAccepted = binding.termsCheckbox.isChecked

        if (rawPhone.isEmpty()) {
            showError(getString(R.string.quick_account_error_empty_phone))
            return
        }

        // Null means the helper could not turn the input into an E.164 number.
        val e164 = KenyanPhoneInput.toE164OrNull(rawPhone)
        if (e164 == null) {
            showError(getString(R.string.quick_account_error_invalid_phone))
            return
        }

        if (!termsAccepted) {
            showError(getString(R.string.quick_account_error_terms))
            return
        }

        // Only blocks when the device number is known and differs.
        if (PhoneNumberHelper.matchesDeviceNumber(requireContext(), e164) == false) {
            showError(getString(R.string.quick_account_error_number_mismatch))
            return
        }

        // Disables the inputs and shows loading text so a second tap cannot start a parallel
        // request. Every result branch below re-enables the step.
        setPhoneStepEnabled(false)
        // Hidden here so the link shows only after a NoAccountFound result.
        binding.createFullAccountLink.visibility = View.GONE
        binding.errorText.visibility = View.GONE

        // If the view is gone when the result arrives, the _binding check in each branch skips all
        // UI work.
        viewLifecycleOwner.lifecycleScope.launch {
            when (AuthApi.smsUserRequestOtp(e164)) {
                is AuthApi.SmsOtpRequestResult.Success -> {
                    if (_binding == null) return@launch
                    // Set only on success, so attemptVerifyCode, which returns early while this is
                    // null, can run only after a code was sent.
                    verifiedPhone = e164
                    // The number is saved to preferences, while the session cookie later stays in
                    // memory only.
                    AppPreferences.setQuickAccountPhone(requireContext(), e164)
                    // Re-enabled before hiding, so the phone step works again if the user comes
                    // back through the change-number link.
                    setPhoneStepEnabled(true)
                    showStep(Step.CODE)
                    showInfo(getString(R.string.quick_account_code_sent))
                }

                // The user stays on the phone step, with the full-account link as the way forward.
                AuthApi.SmsOtpRequestResult.NoAccountFound -> {
                    if (_binding == null) return@launch
                    setPhoneStepEnabled(true)
                    // Offer the full account creation path instead.
                    binding.createFullAccountLink.visibility = View.VISIBLE
                    showError(getString(R.string.quick_account_error_no_account))
                }

                // This and the branches below leave the user on the phone step with inputs
                // re-enabled and a specific error.
                AuthApi.SmsOtpRequestResult.AlreadyHasWebCredentials -> {
                    if (_binding == null) return@launch
                    setPhoneStepEnabled(true)
                    showError(getString(R.string.quick_account_error_already_has_credentials))
                }

                AuthApi.SmsOtpRequestResult.AccountRestricted -> {
                    if (_binding == null) return@launch
                    setPhoneStepEnabled(true)
                    showError(getString(R.string.quick_account_error_restricted))
                }

                AuthApi.SmsOtpRequestResult.RateLimited -> {
                    if (_binding == null) return@launch
                    setPhoneStepEnabled(true)
                    showError(getString(R.string.phone_otp_error_rate_limited))
                }

                is AuthApi.SmsOtpRequestResult.NetworkError -> {
                    if (_binding == null) return@launch
                    setPhoneStepEnabled(true)
                    showError(getString(R.string.quick_account_error_network))
                }
            }
        }
    }

    private fun attemptVerifyCode() {
        // Does nothing silently if no code request has succeeded.
        val phone = verifiedPhone ?: return
        val code = binding.codeInput.text?.toString()?.trim().orEmpty()

        // Only emptiness is checked here. A wrong code comes back from the server as
        // InvalidOrExpiredCode.
        if (code.isEmpty()) {
            showError(getString(R.string.phone_otp_error_empty_code))
            return
        }

        setCodeStepEnabled(false)
        binding.errorText.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = AuthApi.smsUserVerifyOtp(phone, code)) {
                is AuthApi.SmsOtpVerifyResult.Success -> {
                    if (_binding == null) return@launch
                    // Kept in memory for the credentials step.
                    sessionCookie = result.sessionCookie
                    setCodeStepEnabled(true)
                    // The code step is re-enabled before it is hidden, so it is usable if the flow
                    // comes back to it.
                    showStep(Step.CREDENTIALS)
                }

                // Stays on the code step so the user can correct the code and retry.
                AuthApi.SmsOtpVerifyResult.InvalidOrExpiredCode -> {
                    if (_binding == null) return@launch
                    setCodeStepEnabled(true)
                    showError(getString(R.string.quick_account_error_invalid_code))
                }

                is AuthApi.SmsOtpVerifyResult.NetworkError -> {
                    if (_binding == null) return@launch
                    setCodeStepEnabled(true)
                    showError(getString(R.string.quick_account_error_network))
                }
            }
        }
    }

    private fun attemptSetCredentials() {
        // The local copy allows the smart cast, and the coroutine keeps the value from the tap
        // even if the field is cleared later.
        val sessionCookie = this.sessionCookie
        if (sessionCookie == null) {
            // Session lost; restart the flow from the phone step.
            showError(getString(R.string.quick_account_error_session_expired))
            showStep(Step.PHONE)
            return
        }

        val email = binding.credentialsEmailInput.text?.toString()?.trim().orEmpty()
        // The password is not trimmed, unlike the email, and has no local checks. Server
        // rejections arrive as Failure with a message.
        val password = binding.credentialsPasswordInput.text?.toString().orEmpty()

        if (!EmailValidator.isValid(email)) {
            showError(getString(R.string.error_invalid_email))
            return
        }

        setCredentialsStepEnabled(false)
        binding.errorText.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = AuthApi.smsUserSetCredentials(sessionCookie, email, password)) {
                is AuthApi.SmsSetCredentialsResult.Success -> {
                    if (_binding == null) return@launch
                    // The flag is stored before the handoff. If the host is not MainActivity, the
                    // safe cast skips the handoff and only the flag is stored.
                    AppPreferences.setLumiAccountCreated(requireContext(), true)
                    (activity as? MainActivity)?.onAuthenticated()
                }

                // Clears both fields, as the change-number link does, so the restarted flow needs
                // a new code and verification.
                AuthApi.SmsSetCredentialsResult.SessionExpired -> {
                    if (_binding == null) return@launch
                    setCredentialsStepEnabled(true)
                    // Restart the flow from the phone step.
                    verifiedPhone = null
                    this@QuickAccountFragment.sessionCookie = null
                    showStep(Step.PHONE)
                    showError(getString(R.string.quick_account_error_session_expired))
                }

                AuthApi.SmsSetCredentialsResult.EmailTaken -> {
                    if (_binding == null) return@launch
                    setCredentialsStepEnabled(true)
                    showError(getString(R.string.quick_account_error_email_taken))
                }

                is AuthApi.SmsSetCredentialsResult.Failure -> {
                    if (_binding == null) return@launch
                    setCredentialsStepEnabled(true)
                    // Shows the server-supplied message as received, not a string resource.
                    showError(result.message)
                }

                is AuthApi.SmsSetCredentialsResult.NetworkError -> {
                    if (_binding == null) return@launch
                    setCredentialsStepEnabled(true)
                    showError(getString(R.string.quick_account_error_network))
                }
            }
        }
    }

    /**
     * Exactly one step group is visible after each call.
     */
    private fun showStep(step: Step) {
        binding.phoneStepGroup.isVisible = step == Step.PHONE
        binding.codeStepGroup.isVisible = step == Step.CODE
        binding.credentialsStepGroup.isVisible = step == Step.CREDENTIALS
        // The subtitle shows only on the phone step.
        binding.subtitleText.isVisible = step == Step.PHONE
        // The phone and code steps share a title; only the credentials step has its own.
        binding.titleText.text = when (step) {
            Step.PHONE -> getString(R.string.quick_account_title)
            Step.CODE -> getString(R.string.quick_account_title)
            Step.CREDENTIALS -> getString(R.string.quick_account_credentials_title)
        }
    }

    /**
     * showError and showInfo each hide the other's view, so at most one message shows at a time.
     */
    private fun showError(message: String) {
        binding.infoText.visibility = View.GONE
        binding.errorText.text = message
        binding.errorText.visibility = View.VISIBLE
    }

    private fun showInfo(message: String) {
        binding.errorText.visibility = View.GONE
        binding.infoText.text = message
        binding.infoText.visibility = View.VISIBLE
    }

    /**
     * Shares its pattern with the other two set…StepEnabled methods: disable the inputs and swap
     * the button text to a loading label, then reverse both when re-enabled.
     */
    private fun setPhoneStepEnabled(enabled: Boolean) {
        binding.phoneInput.isEnabled = enabled
        binding.termsCheckbox.isEnabled = enabled
        binding.continueButton.isEnabled = enabled
        binding.continueButton.text = getString(
            if (enabled) R.string.quick_account_button
            else R.string.quick_account_button_loading,
        )
    }

    private fun setCodeStepEnabled(enabled: Boolean) {
        binding.codeInput.isEnabled = enabled
        binding.verifyButton.isEnabled = enabled
        // Disabled during verification so the number and cookie cannot be cleared while a request
        // is in flight.
        binding.changeNumberLink.isEnabled = enabled
        binding.verifyButton.text = getString(
            if (enabled) R.string.quick_account_verify_button
            else R.string.quick_account_verify_button_loading,
        )
    }

    private fun setCredentialsStepEnabled(enabled: Boolean) {
        binding.credentialsEmailInput.isEnabled = enabled
        binding.credentialsPasswordInput.isEnabled = enabled
        binding.finishButton.isEnabled = enabled
        binding.finishButton.text = getString(
            if (enabled) R.string.quick_account_finish_button
            else R.string.quick_account_finish_button_loading,
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the views. Result branches that still run see null and
        // return early.
        _binding = null
    }
}
