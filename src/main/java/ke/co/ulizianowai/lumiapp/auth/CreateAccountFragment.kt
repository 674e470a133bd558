/*
 * Collects sign-up details in a form, checks them on the device, and sends a registration request
 * from a coroutine tied to the view's lifecycle. Checks run in a fixed order and stop at the first
 * failure, which shows a single message in the error text view. While the request is pending, the
 * form is disabled. On failure it is re-enabled with a message, and on success the host
 * MainActivity is told to start onboarding. The binding is cleared in onDestroyView, so code that
 * runs after the request checks _binding before touching any view.
 */
package ke.co.ulizianowai.lumiapp.auth

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.databinding.FragmentCreateAccountBinding

import kotlinx.coroutines.launch

class CreateAccountFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; binding throws outside that window, so
     * code that may run later must test _binding instead.
     */
    private var _binding: FragmentCreateAccountBinding? = null
    private val binding get() = _binding!!

    /**
     * Both start false, so both password fields begin masked; each flag is flipped only by its own
     * eye icon.
     */
    private var passwordVisible = false
    private var confirmPasswordVisible = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCreateAccountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Prepares the phone field with the same helper whose toE164OrNull later parses the typed
        // number.
        KenyanPhoneInput.attach(binding.phoneInput)
        binding.createAccountButton.setOnClickListener {
            attemptCreateAccount()
        }

        binding.backToSignInLink.setOnClickListener {
            // Returns to the previous screen on the back stack instead of opening a new one.
            parentFragmentManager.popBackStack()
        }

        binding.viewTermsLink.setOnClickListener {
            CustomTabsIntent.Builder()
                .build()
                .launchUrl(
                    requireContext(),
                    Uri.parse("https://company.example/register#terms")
                )
        }

        binding.togglePasswordVisibility.setOnClickListener {
            passwordVisible = !passwordVisible
            // Swapping between the visible and masked password variations shows or hides the text,
            // and the icon is set to match the new state.
            binding.passwordInput.inputType = if (passwordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            binding.togglePasswordVisibility.setImageResource(
                if (passwordVisible) R.drawable.ic_eye else R.drawable.ic_eye_off
            )
            // Changing inputType may move the cursor, so it is put back at the end of the text, or
            // at 0 when the field is empty.
            binding.passwordInput.setSelection(binding.passwordInput.text?.length ?: 0)
        }

        // Same toggle for the confirmation field, with its own flag so the two fields show or hide
        // independently.
        binding.toggleConfirmPasswordVisibility.setOnClickListener {
            confirmPasswordVisible = !confirmPasswordVisible
            binding.confirmPasswordInput.inputType = if (confirmPasswordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            binding.toggleConfirmPasswordVisibility.setImageResource(
                if (confirmPasswordVisible) R.drawable.ic_eye else R.drawable.ic_eye_off
            )
            binding.confirmPasswordInput.setSelection(binding.confirmPasswordInput.text?.length ?: 0)
        }
    }

    private fun attemptCreateAccount() {
        // Every field is trimmed, and null text becomes an empty string, so input made only of
        // whitespace counts as empty in the first check.
        val username = binding.nameInput.text?.toString()?.trim().orEmpty()
        val email = binding.emailInput.text?.toString()?.trim().orEmpty()
        val phone = binding.phoneInput.text?.toString()?.trim().orEmpty()
        val password = binding.passwordInput.text?.toString()?.trim().orEmpty()
        val confirmPassword = binding.confirmPasswordInput.text?.toString()?.trim().orEmpty()

        // Validate on-device before registering
        if (username.isEmpty() || email.isEmpty() || phone.isEmpty() ||
            password.isEmpty() || confirmPassword.isEmpty()
        ) {
            showError(getString(R.string.create_account_error_empty))
            return
        }
        // Length is measured after trimming, so " ab " gives "ab", which has 2 characters and is
        // rejected.
        if (username.length < 3) {
            showError(getString(R.string.create_account_error_username_short))
            return
        }
        // Also measured after trimming: " abcdefg " has 7 characters and fails.
        if (password.length < 8) {
            showError(getString(R.string.create_account_error_password_short))
            return
        }
        if (!EmailValidator.isValid(email)) {
            showError(getString(R.string.create_account_error_invalid_email))
            return
        }
        // The converted number, not the raw typed text, is what gets sent to register.
        val e164Phone = KenyanPhoneInput.toE164OrNull(phone)
        if (e164Phone == null) {
            showError(getString(R.string.error_invalid_phone))
            return
        }
        // Both values were trimmed, so they are compared without surrounding spaces.
        if (password != confirmPassword) {
            showError(getString(R.string.create_account_error_passwords_no_match))
            return
        }
        if (!binding.termsCheckbox.isChecked) {
            showError(getString(R.string.error_terms_required))
            return
        }

        // Disabling the form before launching keeps the button from starting a second registration
        // while one is pending; the old error is hidden as well.
        setFormEnabled(false)
        binding.errorText.visibility = View.GONE

        val acceptedTerms = binding.termsCheckbox.isChecked

        // Built before launching because it calls requireContext, which needs the fragment to be
        // attached.
        val deviceFp = buildDeviceFingerprint()

        // The scope belongs to the view's lifecycle, and each branch below still checks _binding
        // before it updates views.
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = AuthApi.register(
                username,
                email,
                password,
                e164Phone,
                acceptedTerms,
                deviceFp
            )) {
                is AuthApi.RegisterResult.Success -> {
                    // Route to onboarding, not chat
                    if (_binding != null) {
                        (activity as? MainActivity)?.onAuthenticatedNeedsOnboarding()
                    }
                }
                is AuthApi.RegisterResult.Failure -> {
                    // The failure carries its own message text, which is shown as given.
                    if (_binding != null) {
                        setFormEnabled(true)
                        showError(result.message)
                    }
                }
                is AuthApi.RegisterResult.NetworkError -> {
                    // Network errors use a fixed local string instead of a message from the
                    // result.
                    if (_binding != null) {
                        setFormEnabled(true)
                        showError(getString(R.string.create_account_error_network))
                    }
                }
            }
        }
    }

    /**
     * Builds a device fingerprint from Build properties and ANDROID_ID,
     * truncated to 128 characters. Returns an empty string on failure.
     */
    private fun buildDeviceFingerprint(): String {
        // Joins the parts with "|"; for example, manufacturer A, model B, hardware C and id D give
        // "A|B|C|D", and a null id leaves the string ending in "|".
        return try {
            val raw = Build.MANUFACTURER + "|" + Build.MODEL + "|" +
                      Build.HARDWARE + "|" +
                      Settings.Secure.getString(
                          requireContext().contentResolver,
                          Settings.Secure.ANDROID_ID
                      ).orEmpty()
            // take(128) keeps the first 128 characters and returns shorter strings unchanged.
            raw.take(128)
        } catch (e: Exception) { "" }
    }

    /**
     * Overwrites any earlier message, so only the latest error is shown.
     */
    private fun showError(message: String) {
        binding.errorText.text = message
        binding.errorText.visibility = View.VISIBLE
    }

    /**
     * Switches all five inputs, the checkbox and the button together, and shows the loading label
     * while the form is disabled.
     */
    private fun setFormEnabled(enabled: Boolean) {
        binding.nameInput.isEnabled = enabled
        binding.emailInput.isEnabled = enabled
        binding.phoneInput.isEnabled = enabled
        binding.passwordInput.isEnabled = enabled
        binding.confirmPasswordInput.isEnabled = enabled
        binding.termsCheckbox.isEnabled = enabled
        binding.createAccountButton.isEnabled = enabled
        binding.createAccountButton.text = if (enabled)
            getString(R.string.create_account_button)
        else
            getString(R.string.create_account_button_loading)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding here is what the _binding != null checks in attemptCreateAccount
        // detect.
        _binding = null
    }
}
