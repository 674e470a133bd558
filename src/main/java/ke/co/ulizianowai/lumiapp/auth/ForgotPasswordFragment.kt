/*
 * Runs a two-stage password reset screen: the first stage sends the typed identifier to
 * AuthApi.requestPasswordReset and, on success, hides requestGroup and shows resetGroup, where
 * email, code and new password go to AuthApi.resetPassword. Both requests run in the view
 * lifecycle's coroutine scope and lock their inputs while in flight. Every failure result unlocks
 * those inputs again. Each result branch checks _binding before touching views, because
 * onDestroyView clears it and a request may finish after the view is gone. A successful reset pops
 * this fragment off the back stack.
 */
package ke.co.ulizianowai.lumiapp.auth

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.databinding.FragmentForgotPasswordBinding
import kotlinx.coroutines.launch

class ForgotPasswordFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; holding it longer would keep the
     * destroyed view tree alive.
     */
    private var _binding: FragmentForgotPasswordBinding? = null
    /**
     * Throws if read while _binding is null, so code that may run after onDestroyView must check
     * _binding first.
     */
    private val binding get() = _binding!!

    /**
     * Tracks whether the new password is shown; the toggle flips it and then derives both the
     * input type and the icon from it.
     */
    private var passwordVisible = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentForgotPasswordBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.sendCodeButton.setOnClickListener { attemptRequestCode() }
        // Resend runs the same request, but the isResend flag keeps the second stage as it is.
        binding.resendCodeLink.setOnClickListener { attemptRequestCode(isResend = true) }
        binding.resetPasswordButton.setOnClickListener { attemptResetPassword() }

        binding.backToSignInLink.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        binding.togglePasswordVisibility.setOnClickListener {
            passwordVisible = !passwordVisible
            binding.newPasswordInput.inputType = if (passwordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            binding.togglePasswordVisibility.setImageResource(
                if (passwordVisible) R.drawable.ic_eye else R.drawable.ic_eye_off
            )
            // Setting inputType can move the cursor to the start, so this puts it back after the
            // last character, or at 0 when the field is empty.
            binding.newPasswordInput.setSelection(binding.newPasswordInput.text?.length ?: 0)
        }
    }

    /**
     * Validates the identifier, locks the first stage and asks AuthApi to send a code; every
     * result re-enables the button and field and restores the button label.
     */
    private fun attemptRequestCode(isResend: Boolean = false) {
        val identifier = binding.identifierInput.text?.toString()?.trim().orEmpty()

        // Whitespace-only input also fails here because the text was trimmed above.
        if (identifier.isEmpty()) {
            showRequestStatus(getString(R.string.forgot_password_error_empty), isError = true)
            return
        }

        // Disabling the button stops a second tap from starting a parallel request while this one
        // runs.
        binding.sendCodeButton.isEnabled = false
        binding.identifierInput.isEnabled = false
        binding.sendCodeButton.text = getString(R.string.forgot_password_button_loading)

        // If user typed an email here, pre‑fill the step‑2 email field so they
        // only need to enter the code + new password
        if (identifier.contains("@")) {
            // The email field is filled only when blank, so an address the user already typed in
            // step two is not overwritten.
            val existingEmail = binding.emailInput.text?.toString()?.trim().orEmpty()
            if (existingEmail.isBlank()) {
                binding.emailInput.setText(identifier)
            }
        }

        // Tied to the view lifecycle, so the coroutine is cancelled with the view, and the
        // _binding checks still guard each branch.
        viewLifecycleOwner.lifecycleScope.launch {
            when (AuthApi.requestPasswordReset(identifier)) {
                is AuthApi.RequestResetResult.Success -> {
                    // Return without touching views if they were torn down while the request was
                    // in flight.
                    if (_binding == null) return@launch
                    binding.sendCodeButton.isEnabled = true
                    binding.identifierInput.isEnabled = true
                    binding.sendCodeButton.text = getString(R.string.forgot_password_button)
                    showRequestStatus(getString(R.string.forgot_password_success), isError = false)

                    // First request → reveal the second stage. A resend keeps the
                    // user's typing intact, just confirms the fresh code was sent.
                    if (!isResend) {
                        binding.requestGroup.visibility = View.GONE
                        binding.resetGroup.visibility = View.VISIBLE
                    }
                }
                is AuthApi.RequestResetResult.RateLimited -> {
                    if (_binding == null) return@launch
                    binding.sendCodeButton.isEnabled = true
                    binding.identifierInput.isEnabled = true
                    binding.sendCodeButton.text = getString(R.string.forgot_password_button)
                    showRequestStatus(getString(R.string.forgot_password_error_rate_limited), isError = true)
                }
                is AuthApi.RequestResetResult.NetworkError -> {
                    if (_binding == null) return@launch
                    binding.sendCodeButton.isEnabled = true
                    binding.identifierInput.isEnabled = true
                    binding.sendCodeButton.text = getString(R.string.forgot_password_button)
                    showRequestStatus(getString(R.string.forgot_password_error_network), isError = true)
                }
            }
        }
    }

    /**
     * Checks the second-stage fields locally in a fixed order: all filled, then email format, then
     * length. Only after that does it call AuthApi.resetPassword, and the first failed check shows
     * its message and stops.
     */
    private fun attemptResetPassword() {
        val email = binding.emailInput.text?.toString()?.trim().orEmpty()
        val code = binding.codeInput.text?.toString()?.trim().orEmpty()
        val newPassword = binding.newPasswordInput.text?.toString()?.trim().orEmpty()

        if (email.isEmpty() || code.isEmpty() || newPassword.isEmpty()) {
            showResetStatus(getString(R.string.reset_password_error_empty), isError = true)
            return
        }

        if (!EmailValidator.isValid(email)) {
            showResetStatus(getString(R.string.error_invalid_email), isError = true)
            return
        }

        // Minimum password length of 8 characters
        if (newPassword.length < 8) {
            showResetStatus(getString(R.string.reset_password_error_password_short), isError = true)
            return
        }

        // Disables all three inputs and the button and switches the label to loading until a
        // result arrives.
        setResetFormEnabled(false)

        viewLifecycleOwner.lifecycleScope.launch {
            when (AuthApi.resetPassword(email, code, newPassword)) {
                is AuthApi.ResetPasswordResult.Success -> {
                    if (_binding == null) return@launch
                    // The form stays disabled; the screen is popped right after.
                    showResetStatus(getString(R.string.reset_password_success), isError = false)
                    // Returns to the previous back stack entry, the same place the back-to-sign-in
                    // link leads.
                    parentFragmentManager.popBackStack()
                }
                is AuthApi.ResetPasswordResult.InvalidOrExpiredCode -> {
                    if (_binding == null) return@launch
                    // Failures re-enable the form with the typed values intact so the user can
                    // correct the code or retry.
                    setResetFormEnabled(true)
                    showResetStatus(getString(R.string.reset_password_error_invalid_code), isError = true)
                }
                is AuthApi.ResetPasswordResult.RateLimited -> {
                    if (_binding == null) return@launch
                    setResetFormEnabled(true)
                    showResetStatus(getString(R.string.reset_password_error_rate_limited), isError = true)
                }
                is AuthApi.ResetPasswordResult.NetworkError -> {
                    if (_binding == null) return@launch
                    setResetFormEnabled(true)
                    showResetStatus(getString(R.string.reset_password_error_network), isError = true)
                }
            }
        }
    }

    /**
     * Errors use a fixed literal color and successes the app's teal color resource; the status
     * line becomes visible on first use and stays visible.
     */
    private fun showRequestStatus(message: String, isError: Boolean) {
        binding.requestStatusText.text = message
        binding.requestStatusText.setTextColor(
            if (isError) 0xFFFF6B6B.toInt() else resources.getColor(R.color.lumi_teal, null)
        )
        binding.requestStatusText.visibility = View.VISIBLE
    }

    /**
     * Same pattern as showRequestStatus, but for the second stage's status line.
     */
    private fun showResetStatus(message: String, isError: Boolean) {
        binding.resetStatusText.text = message
        binding.resetStatusText.setTextColor(
            if (isError) 0xFFFF6B6B.toInt() else resources.getColor(R.color.lumi_teal, null)
        )
        binding.resetStatusText.visibility = View.VISIBLE
    }

    /**
     * Called with false before the reset request and with true after any failure; success leaves
     * the form disabled.
     */
    private fun setResetFormEnabled(enabled: Boolean) {
        binding.emailInput.isEnabled = enabled
        binding.codeInput.isEnabled = enabled
        binding.newPasswordInput.isEnabled = enabled
        binding.resetPasswordButton.isEnabled = enabled
        binding.resetPasswordButton.text = if (enabled) {
            getString(R.string.reset_password_button)
        } else {
            getString(R.string.reset_password_button_loading)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing the binding makes pending result branches see null and return.
        _binding = null
    }
}
