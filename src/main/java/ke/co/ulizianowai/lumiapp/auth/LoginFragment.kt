/*
 * Shows the login screen, first checking for a saved session and handing off to
 * MainActivity.onAuthenticated() if AuthApi reports it valid, otherwise revealing the form.
 * Password login and Google sign-in each disable the form, run an AuthApi call in the view
 * lifecycle scope, then re-enable the form and show an error on failure. A Google success opens
 * the returned redirect URL in a Custom Tab instead. The phone OTP, create-account and
 * forgot-password links stack their fragments on top with add and the back stack. Every coroutine
 * checks _binding after suspending, because the view may be destroyed while AuthApi is still
 * working.
 */
package ke.co.ulizianowai.lumiapp.auth

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.databinding.FragmentLoginBinding

/**
 * Account login.
 * Fields: identifier, password.
 * On success → MainActivity.onAuthenticated()
 * If a valid session already exists → skip straight through.
 */
class LoginFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; coroutines test it for null to learn
     * that the view is gone.
     */
    private var _binding: FragmentLoginBinding? = null
    /**
     * Throws when _binding is null, so call it only while the view exists.
     */
    private val binding get() = _binding!!

    /**
     * Lets the session check run once until recheckSession clears it; onDestroyView does not reset
     * it.
     */
    private var hasCheckedSession = false
    /**
     * Stays false until the first onResume ends, so that resume, which follows onViewCreated's own
     * check, does not start a second one.
     */
    private var hasResumedBefore = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.loginButton.setOnClickListener { attemptLogin() }
        binding.googleSignInButton.setOnClickListener { attemptGoogleSignIn() }

        binding.phoneOtpLink.setOnClickListener {
            // add keeps this fragment and its view underneath, and addToBackStack lets Back remove
            // the new fragment.
            parentFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, PhoneOtpLoginFragment())
                .addToBackStack(null)
                .commit()
        }

        // Captured by the click lambda, so each new view starts with the password hidden.
        var passwordVisible = false
        binding.togglePasswordVisibility.setOnClickListener {
            passwordVisible = !passwordVisible
            binding.passwordInput.inputType = if (passwordVisible) {
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            binding.togglePasswordVisibility.setImageResource(
                if (passwordVisible) R.drawable.ic_eye else R.drawable.ic_eye_off
            )
            // Moves the cursor to the end of the text after the input type changes, or to 0 when
            // the text is null.
            binding.passwordInput.setSelection(binding.passwordInput.text?.length ?: 0)
        }

        binding.createAccountLink.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, CreateAccountFragment())
                .addToBackStack(null)
                .commit()
        }

        binding.forgotPasswordLink.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, ForgotPasswordFragment())
                .addToBackStack(null)
                .commit()
        }

        // Runs after the listeners are set, and shows the progress instead of the form until
        // AuthApi answers.
        checkExistingSessionIfNeeded()
    }

    /**
     * Clears the "already checked" flag and verifies the saved session again. If it is
     * still valid, hands off to MainActivity.
     */
    fun recheckSession() {
        // Must be cleared first, or the guard in checkExistingSessionIfNeeded returns at once.
        hasCheckedSession = false
        checkExistingSessionIfNeeded()
    }

    /**
     * When this fragment comes back onto the screen, silently re-verify any saved session.
     * [hasResumedBefore] skips the very first resume, which is covered by [onViewCreated].
     */
    override fun onResume() {
        super.onResume()
        if (hasResumedBefore) {
            recheckSession()
        }
        hasResumedBefore = true
    }

    private fun checkExistingSessionIfNeeded() {
        if (hasCheckedSession) return
        // Set before launching, so a call made while the check is pending returns early rather
        // than starting a second request.
        hasCheckedSession = true
        showChecking(true)
        viewLifecycleOwner.lifecycleScope.launch {
            val isValid = AuthApi.hasValidSession()
            // The binding getter would throw here if the view was destroyed during the suspension.
            if (_binding == null) return@launch // view destroyed while we were waiting
            // On a valid session the progress stays up and the form stays hidden while
            // MainActivity takes over.
            if (isValid) {
                (activity as? MainActivity)?.onAuthenticated()
            } else {
                showChecking(false)
            }
        }
    }

    private fun attemptLogin() {
        // Both values are trimmed, so a password of only spaces counts as empty, and surrounding
        // spaces are never sent.
        val identifier = binding.identifierInput.text?.toString()?.trim() ?: ""
        val password = binding.passwordInput.text?.toString()?.trim() ?: ""

        // Checked before any network call; the form stays enabled so the user can correct it.
        if (identifier.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.login_error_empty))
            return
        }

        setFormEnabled(false)
        // Hides any error left from an earlier attempt.
        binding.errorText.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = AuthApi.login(identifier, password)) {
                is AuthApi.LoginResult.Success -> {
                    // On success the form stays disabled while MainActivity takes over.
                    if (_binding == null) return@launch
                    (activity as? MainActivity)?.onAuthenticated()
                }
                is AuthApi.LoginResult.InvalidCredentials -> {
                    if (_binding == null) return@launch
                    setFormEnabled(true)
                    showError(getString(R.string.login_error_invalid))
                }
                is AuthApi.LoginResult.NetworkError -> {
                    if (_binding == null) return@launch
                    setFormEnabled(true)
                    showError(getString(R.string.login_error_network))
                }
            }
        }
    }

    private fun attemptGoogleSignIn() {
        setFormEnabled(false)
        binding.errorText.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = AuthApi.initiateGoogleAuth()) {
                is AuthApi.GoogleAuthInitResult.Success -> {
                    if (_binding == null) return@launch
                    // Re-enabled before the tab opens, because the browser flow finishes outside
                    // this method.
                    setFormEnabled(true)
                    CustomTabsIntent.Builder()
                        .build()
                        .launchUrl(requireContext(), Uri.parse(result.redirectUrl))
                }
                is AuthApi.GoogleAuthInitResult.Failure -> {
                    if (_binding == null) return@launch
                    setFormEnabled(true)
                    // Shows the message from the failure result as it is.
                    showError(result.message)
                }
                is AuthApi.GoogleAuthInitResult.NetworkError -> {
                    if (_binding == null) return@launch
                    setFormEnabled(true)
                    showError(getString(R.string.login_error_network))
                }
            }
        }
    }

    private fun showError(message: String) {
        binding.errorText.text = message
        binding.errorText.visibility = View.VISIBLE
    }

    private fun showChecking(checking: Boolean) {
        binding.checkingProgress.visibility = if (checking) View.VISIBLE else View.GONE
        // The progress and the form are never visible together.
        binding.formGroup.visibility = if (checking) View.GONE else View.VISIBLE
    }

    private fun setFormEnabled(enabled: Boolean) {
        binding.identifierInput.isEnabled = enabled
        binding.passwordInput.isEnabled = enabled
        binding.loginButton.isEnabled = enabled
        binding.googleSignInButton.isEnabled = enabled
        // The button text serves as the loading indicator while a request is pending.
        binding.loginButton.text = if (enabled) getString(R.string.login_button)
                                   else getString(R.string.login_button_loading)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding frees the destroyed views, and pending coroutines then see null and
        // stop.
        _binding = null
    }
}
