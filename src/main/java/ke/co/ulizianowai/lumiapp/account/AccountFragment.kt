/*
 * Shows the user's name, email and phone on an account screen, first from locally stored
 * preferences and then from a profile fetched over the network. onViewCreated renders the cached
 * values, then starts loadProfile, whose coroutine is tied to the view lifecycle and overwrites
 * the fields once the fetch returns. The view binding exists only between onCreateView and
 * onDestroyView, so code that touches it after a suspension checks for null first.
 */
package ke.co.ulizianowai.lumiapp.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.api.ProfileApi
import ke.co.ulizianowai.lumiapp.databinding.FragmentAccountBinding
import ke.co.ulizianowai.lumiapp.settings.AppPreferences

class AccountFragment : Fragment() {

    private var _binding: FragmentAccountBinding? = null
    /**
     * Throws if read while _binding is null, that is, before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAccountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }

        renderCached()
        loadProfile()
    }

    private fun renderCached() {
        val userName = AppPreferences.getUserName(requireContext())
        val userEmail = AppPreferences.getUserEmail(requireContext())
        // A null or blank stored value falls back to the placeholder string.
        binding.nameText.text = userName.takeUnless { it.isNullOrBlank() } ?: getString(R.string.account_not_available)
        binding.emailText.text = userEmail.takeUnless { it.isNullOrBlank() } ?: getString(R.string.account_not_available)
        // Phone number comes only from API
        binding.phoneText.text = getString(R.string.account_not_available)
    }

    private fun loadProfile() {
        binding.loadingSpinner.visibility = View.VISIBLE

        viewLifecycleOwner.lifecycleScope.launch {
            val profile = ProfileApi.fetchProfile(requireContext())
            
            // Check if binding is still valid (fragment might be destroyed)
            if (_binding == null) return@launch

            binding.loadingSpinner.visibility = View.GONE

            // A null profile is shown as not logged in, but the cached name and email from
            // renderCached stay on screen.
            if (profile == null) {
                binding.statusText.visibility = View.VISIBLE
                binding.statusText.text = getString(R.string.account_not_logged_in)
                return@launch
            }

            binding.statusText.visibility = View.GONE

            binding.nameText.text = profile.name.takeUnless { it.isNullOrBlank() } ?: getString(R.string.account_not_available)
            binding.emailText.text = profile.email.takeUnless { it.isNullOrBlank() } ?: getString(R.string.account_not_available)
            binding.phoneText.text = profile.phone.takeUnless { it.isNullOrBlank() } ?: getString(R.string.account_not_available)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the destroyed view hierarchy is released; the null check in loadProfile
        // relies on this.
        _binding = null
    }
}
