/*
 * Runs a three-stage sign-in screen: the user enters a phone number, confirms an SMS code, then
 * sets an email and password. showStep keeps one stage's view group visible at a time. Each
 * attempt method checks local input, disables its stage's controls, then launches a coroutine that
 * calls AuthApi and branches on the returned result type. State moves forward through two fields:
 * a successful code request sets verifiedPhone, the verify step needs it and sets sessionCookie,
 * and the credentials step needs that cookie. Error and info text share one slot pair, so showing
 * one hides the other.
 */
package ke.co.ulizianowai.lumiapp.auth

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.databinding.FragmentPhoneOtpLoginBinding
import kotlinx.coroutines.launch

/**
 * Phone-OTP onboarding, three steps: phone (request OTP) → SMS code (verify,
 * yielding a session cookie) → email + password + Terms (set the user's web
 * login). See [AuthApi.smsUserRequestOtp] / [AuthApi.smsUserVerifyOtp] /
 * [AuthApi.smsUserSetCredentials].
 */
class PhoneOtpLoginFragment : Fragment() {

    // Held only between the code-verify step and the credentials step.
    private var sessionCookie: String? = null

    // E.164-normalized phone for the code-submission step.
    private var verifiedPhone: String? = null

    /**
     * Null before onCreateView and after onDestroyView. Every coroutine result branch checks it
     * before touching views, because a server reply can arrive after the view is gone.
     */
    private var _binding: FragmentPhoneOtpLoginBinding? = null
    /**
     * Throws if read while _binding is null, so it may only be used while the view exists.
     */
    private val binding get() = _binding!!

    /**
     * showStep maps each value to one visible group. PHONE and CODE share the same title string.
     */
    enum class Step { PHONE, CODE, CREDENTIALS }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Passes false so the view is not attached here; the fragment manager attaches the
        // returned root.
        _binding = FragmentPhoneOtpLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shared Kenyan phone-number auto-formatter (see [KenyanPhoneInput]).
        KenyanPhoneInput.attach(binding.phoneInput)

        // Always starts on the phone stage; savedInstanceState is not consulted.
        showStep(Step.PHONE)

        binding.sendCodeButton.setOnClickListener { attemptRequestCode() }
        binding.verifyButton.setOnClickListener { attemptVerifyCode() }
        // Clearing both fields means a later verify tap returns early, and a credentials submit
        // reports an expired session, until a new code is requested.
        binding.changeNumberLink.setOnClickListener {
            verifiedPhone = null
            sessionCookie = null
            showStep(Step.PHONE)
        }
        binding.finishButton.setOnClickListener { attemptSetCredentials() }

        binding.viewTermsLink.setOnClickListener {
            // Opened in-app via an embedded browser tab (Custom Tab).
            val termsUrl = "https://terms-site.example/register#terms"
            CustomTabsIntent.Builder().build().launchUrl(requireContext(), Uri.parse(termsUrl))
        }

        // Uses add rather than replace, so this fragment stays underneath and the back-stack entry
        // returns to it on back press.
        binding.createFullAccountLink.setOnClickListener {
            // Exits this flow into the full sign-up.
            parentFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, CreateAccountFragment())
                .addToBackStack(null)
                .commit()
        }

        // Show/hide password eye toggle.
        var isPasswordVisible = false
        // The flag is captured by this listener and starts hidden each time onViewCreated runs.
        binding.toggleCredentialsPasswordVisibility.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            // Both variations keep TYPE_CLASS_TEXT; only the masking variation flips.
            binding.credentialsPasswordInput.inputType = if (isPasswordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            binding.toggleCredentialsPasswordVisibility.setImageResource(
                if (isPasswordVisible) R.drawable.ic_eye else R.drawable.ic_eye_off
            )
            // Puts the cursor back after the last character once the input type changes. Null text
            // gives position 0.
            binding.credentialsPasswordInput.setSelection(binding.credentialsPasswordInput.text?.length ?: 0)
        }
    }

    /**
     * [KenyanPhoneInput.toE164OrNull] is both the validator and the normalizer.
     */
    private fun attemptRequestCode() {
        // Whitespace-only or null text becomes an empty string, so the empty check below catches
        // it.
        val phone = binding.phoneInput.text?.toString()?.trim().orEmpty()
        if (phone.isEmpty()) {
            showError(getString(R.string.phone_otp_error_empty_phone))
            return
        }
        // A null result means the text failed validation. A non-null result is the normalized
        // number that is both sent and stored.
        val phoneE164 = KenyanPhoneInput.toE164OrNull(phone)
        if (phoneE164 == null) {
            showError(getString(R.string.error_invalid_phone))
            return
        }

        // Disabling the inputs and showing the loading label prevents a second tap from starting a
        // parallel request.
        setPhoneStepEnabled(false)
        binding.errorText.visibility = View.GONE
        // Hides a sign-up link left visible by an earlier NoAccountFound reply. Only that branch
        // shows it again.
        binding.createFullAccountLink.visibility = View.GONE

        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = AuthApi.smsUserRequestOtp(phoneE164)) {
                is AuthApi.SmsOtpRequestResult.Success -> {
                    if (_binding == null) return@launch
                    // Stored only on success, so the code step always uses the number the server
                    // accepted for sending.
                    verifiedPhone = phoneE164
                    setPhoneStepEnabled(true)
                    showStep(Step.CODE)
                    // Called after showStep; showInfo also hides any earlier error.
                    showInfo(getString(R.string.phone_otp_code_sent))
                }
                is AuthApi.SmsOtpRequestResult.NoAccountFound -> {
                    if (_binding == null) return@launch
                    setPhoneStepEnabled(true)
                    // Only the no-account reply offers the path into full sign-up.
                    binding.createFullAccountLink.visibility = View.VISIBLE
                    showError(getString(R.string.phone_otp_error_no_account))
                }
                is AuthApi.SmsOtpRequestResult.AlreadyHasWebCredentials -> {
                    if (_binding == null) return@launch
                    setPhoneStepEnabled(true)
                    showError(getString(R.string.phone_otp_error_already_has_credentials))
                }
                is AuthApi.SmsOtpRequestResult.AccountRestricted -> {
                    if (_binding == null) return@launch
                    setPhoneStepEnabled(true)
                    showError(getString(R.string.phone_otp_error_restricted))
                }
                is AuthApi.SmsOtpRequestResult.RateLimited -> {
                    if (_binding == null) return@launch
                    setPhoneStepEnabled(true)
                    showError(getString(R.string.phone_otp_error_rate_limited))
                }
                is AuthApi.SmsOtpRequestResult.NetworkError -> {
                    if (_binding == null) return@launch
                    setPhoneStepEnabled(true)
                    showError(getString(R.string.phone_otp_error_network))
                }
            }
        }
    }

    private fun attemptVerifyCode() {
        // Does nothing when no code request has succeeded since the last reset.
        val phoneE164 = verifiedPhone ?: return
        // The code is only trimmed and checked for emptiness; any length or format check happens
        // in the server call.
        val code = binding.codeInput.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) {
            showError(getString(R.string.phone_otp_error_empty_code))
            return
        }

        setCodeStepEnabled(false)
        binding.errorText.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = AuthApi.smsUserVerifyOtp(phoneE164, code)) {
                is AuthApi.SmsOtpVerifyResult.Success -> {
                    if (_binding == null) return@launch
                    // This cookie is the only credential the credentials step sends. It lives only
                    // in this field, in memory.
                    sessionCookie = result.sessionCookie
                    setCodeStepEnabled(true)
                    showStep(Step.CREDENTIALS)
                }
                is AuthApi.SmsOtpVerifyResult.InvalidOrExpiredCode -> {
                    if (_binding == null) return@launch
                    setCodeStepEnabled(true)
                    showError(getString(R.string.phone_otp_error_invalid_code))
                }
                is AuthApi.SmsOtpVerifyResult.NetworkError -> {
                    if (_binding == null) return@launch
                    setCodeStepEnabled(true)
                    showError(getString(R.string.phone_otp_error_network))
                }
            }
        }
    }

    private fun attemptSetCredentials() {
        // The coroutine uses this local copy, so it still sends a non-null value even if the field
        // is cleared while the request runs.
        val cookie = sessionCookie
        if (cookie == null) {
            showError(getString(R.string.phone_otp_error_session_expired))
            // The error is set first and stays visible, because showStep does not touch the
            // message views. verifiedPhone is left unchanged here.
            showStep(Step.PHONE)
            return
        }
        val email = binding.credentialsEmailInput.text?.toString()?.trim().orEmpty()
        // The password is not trimmed, so leading and trailing spaces are sent as typed.
        val password = binding.credentialsPasswordInput.text?.toString().orEmpty()

        // Checks run as email, then terms; only the first failure is shown.
        if (!EmailValidator.isValid(email)) {
            showError(getString(R.string.error_invalid_email))
            return
        }
        if (!binding.termsCheckbox.isChecked) {
            showError(getString(R.string.error_terms_required))
            return
        }

        // Disables every credentials control, including the checkbox, so nothing can change while
        // the request runs.
        setCredentialsStepEnabled(false)
        binding.errorText.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = AuthApi.smsUserSetCredentials(cookie, email, password)) {
                is AuthApi.SmsSetCredentialsResult.Success -> {
                    // Controls are not re-enabled on success. The host is told through a safe
                    // cast, which does nothing if the host is not MainActivity.
                    if (_binding == null) return@launch
                    (activity as? MainActivity)?.onAuthenticated()
                }
                is AuthApi.SmsSetCredentialsResult.SessionExpired -> {
                    if (_binding == null) return@launch
                    setCredentialsStepEnabled(true)
                    // Clears both fields, like the change-number link, so the flow restarts from a
                    // fresh code request.
                    verifiedPhone = null
                    sessionCookie = null
                    showStep(Step.PHONE)
                    showError(getString(R.string.phone_otp_error_session_expired))
                }
                is AuthApi.SmsSetCredentialsResult.EmailTaken -> {
                    if (_binding == null) return@launch
                    setCredentialsStepEnabled(true)
                    showError(getString(R.string.phone_otp_error_email_taken))
                }
                is AuthApi.SmsSetCredentialsResult.Failure -> {
                    if (_binding == null) return@launch
                    setCredentialsStepEnabled(true)
                    // Shows the message carried by the result as is, not a local string resource.
                    showError(result.message)
                }
                is AuthApi.SmsSetCredentialsResult.NetworkError -> {
                    if (_binding == null) return@launch
                    setCredentialsStepEnabled(true)
                    showError(getString(R.string.phone_otp_error_network))
                }
            }
        }
    }

    /**
     * Leaves error and info text untouched, so a message set just before a step change stays
     * visible.
     */
    private fun showStep(step: Step) {
        binding.phoneStepGroup.visibility = if (step == Step.PHONE) View.VISIBLE else View.GONE
        binding.codeStepGroup.visibility = if (step == Step.CODE) View.VISIBLE else View.GONE
        binding.credentialsStepGroup.visibility =
            if (step == Step.CREDENTIALS) View.VISIBLE else View.GONE
        binding.titleText.text = when (step) {
            Step.PHONE -> getString(R.string.phone_otp_title)
            Step.CODE -> getString(R.string.phone_otp_title)
            Step.CREDENTIALS -> getString(R.string.phone_otp_credentials_title)
        }
    }

    /**
     * Hides the info text first, so only one message slot is visible at a time.
     */
    private fun showError(message: String) {
        binding.infoText.visibility = View.GONE
        binding.errorText.text = message
        binding.errorText.visibility = View.VISIBLE
    }

    /**
     * The mirror of showError: it hides the error slot before showing info.
     */
    private fun showInfo(message: String) {
        binding.errorText.visibility = View.GONE
        binding.infoText.text = message
        binding.infoText.visibility = View.VISIBLE
    }

    /**
     * While disabled, the button shows the loading label; re-enabling restores the normal label.
     */
    private fun setPhoneStepEnabled(enabled: Boolean) {
        binding.phoneInput.isEnabled = enabled
        binding.sendCodeButton.isEnabled = enabled
        binding.sendCodeButton.text = getString(
            if (enabled) R.string.phone_otp_send_code_button else R.string.phone_otp_send_code_button_loading
        )
    }

    private fun setCodeStepEnabled(enabled: Boolean) {
        binding.codeInput.isEnabled = enabled
        binding.verifyButton.isEnabled = enabled
        // The change-number link is disabled too, so the stored number cannot be cleared while its
        // verify request runs.
        binding.changeNumberLink.isEnabled = enabled
        binding.verifyButton.text = getString(
            if (enabled) R.string.phone_otp_verify_button else R.string.phone_otp_verify_button_loading
        )
    }

    /**
     * Each result branch except Success calls this with true before showing its message.
     */
    private fun setCredentialsStepEnabled(enabled: Boolean) {
        binding.credentialsEmailInput.isEnabled = enabled
        binding.credentialsPasswordInput.isEnabled = enabled
        binding.termsCheckbox.isEnabled = enabled
        binding.finishButton.isEnabled = enabled
        binding.finishButton.text = getString(
            if (enabled) R.string.phone_otp_finish_button else R.string.phone_otp_finish_button_loading
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the destroyed view hierarchy. Coroutines launched on the
        // view lifecycle are cancelled, and the null checks cover replies that reach a result
        // branch without views.
        _binding = null
    }
}
