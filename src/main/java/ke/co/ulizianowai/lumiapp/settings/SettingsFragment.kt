/*
 * Shows and edits the user's name, email, location text, location-sharing flag, cached plan
 * balance and preferred SIM, backed by AppPreferences and ProfileApi. onViewCreated fills the
 * inputs from preferences, records them as a baseline, shows the cached balance, then fetches the
 * server profile. That fetch fills blank local fields, overwrites the sharing flag and balance
 * cache, and then either re-baselines or pushes values only the device has. One TextWatcher
 * compares each input with the baseline to show or hide the save button. Coroutine code checks
 * _binding, because the view may be destroyed before it resumes.
 */
package ke.co.ulizianowai.lumiapp.settings

import android.os.Bundle
import android.telephony.SubscriptionManager
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.api.ProfileApi
import ke.co.ulizianowai.lumiapp.databinding.FragmentSettingsBinding
import kotlinx.coroutines.launch

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so callbacks that can run late read _binding
     * directly instead.
     */
    private val binding get() = _binding!!

    // Snapshot of the profile fields as last captured (on load, after a server
    // sync, or after the user saves). We diff the current EditText values
    // against this to decide whether the save button should be visible.
    private var baselineName: String = ""
    private var baselineEmail: String = ""
    private var baselineLocation: String = ""

    /**
     * Shared by all three inputs and fired after every change, including programmatic setText,
     * which is why callers re-baseline after filling fields.
     */
    private val profileDirtyWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            updateSaveButtonVisibility()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }

        setupProfile()
        setupLocation()
        // Must follow setupProfile and setupLocation so the baseline holds the prefilled values;
        // otherwise the save button would show for untouched stored data.
        captureProfileBaseline()
        setupSimPicker()
        setupFooter()

        // Show cached balance immediately (offline-capable), then refresh.
        renderCachedBalance()
        refreshFromServer()
    }

    private fun setupFooter() {
        val text = getString(
            R.string.settings_footer_copyright,
            "https://vendor.example/terms-and-conditions",
            "https://vendor.example/privacy-policy",
        )
        // The string resource is read as HTML with the two URLs substituted as format arguments;
        // the movement method on the next line makes its anchors clickable.
        binding.footerCopyrightText.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        binding.footerCopyrightText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setupProfile() {
        binding.nameInput.setText(AppPreferences.getUserName(requireContext()))
        binding.emailInput.setText(AppPreferences.getUserEmail(requireContext()))

        // Attached after the setText calls above, so the initial fill does not trigger a
        // visibility check.
        binding.nameInput.addTextChangedListener(profileDirtyWatcher)
        binding.emailInput.addTextChangedListener(profileDirtyWatcher)

        binding.saveProfileButton.setOnClickListener {
            saveProfileFields(showFeedback = true)
        }
    }

    /**
     * Stores raw, untrimmed text, because updateSaveButtonVisibility compares against raw text
     * too.
     */
    private fun captureProfileBaseline() {
        baselineName = binding.nameInput.text?.toString().orEmpty()
        baselineEmail = binding.emailInput.text?.toString().orEmpty()
        baselineLocation = binding.locationInput.text?.toString().orEmpty()
        updateSaveButtonVisibility()
    }

    private fun updateSaveButtonVisibility() {
        // Returns quietly if the watcher or a coroutine fires after the view is gone.
        val b = _binding ?: return
        // Exact string comparison: with baseline "Ann", typing "Ann " shows the button, and
        // deleting the space hides it again.
        val nameUnchanged = (b.nameInput.text?.toString().orEmpty()) == baselineName
        val emailUnchanged = (b.emailInput.text?.toString().orEmpty()) == baselineEmail
        val locationUnchanged = (b.locationInput.text?.toString().orEmpty()) == baselineLocation
        val unchanged = nameUnchanged && emailUnchanged && locationUnchanged
        b.saveProfileButton.visibility = if (unchanged) View.GONE else View.VISIBLE
    }

    private fun setupLocation() {
        binding.locationInput.setText(AppPreferences.getLocationText(requireContext()))
        binding.locationInput.addTextChangedListener(profileDirtyWatcher)

        // Set before the listener is attached, so restoring the stored value does not push a save.
        binding.locationSwitch.isChecked =
            AppPreferences.isLocationSharingEnabled(requireContext())
        binding.locationSwitch.setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.setLocationSharingEnabled(requireContext(), isChecked)
            // Push the profile (including the new sharing flag) right away.
            saveProfileFields(showFeedback = false)
        }
    }

    private fun refreshFromServer() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Suspends; by the time it returns the view may have been destroyed, hence the
            // _binding check next.
            val profile = ProfileApi.fetchProfile(requireContext())
            val b = _binding ?: return@launch

            if (profile == null) {
                // A null profile leaves all local values and the balance cache untouched and only
                // shows the not-logged-in message.
                b.profileStatusText.text = getString(R.string.settings_profile_not_logged_in)
                b.profileStatusText.visibility = View.VISIBLE
                return@launch
            }
            b.profileStatusText.visibility = View.GONE

            // Fill only the fields that are still empty locally with the
            // server's values, and persist them to prefs.
            if (b.nameInput.text.isNullOrBlank() && profile.name.isNotBlank()) {
                // Reached only when the local name is blank and the server's is not; a local "Ann"
                // is kept even if the server says "Anne".
                b.nameInput.setText(profile.name)
                AppPreferences.setUserName(requireContext(), profile.name)
            }
            if (b.emailInput.text.isNullOrBlank() && profile.email.isNotBlank()) {
                b.emailInput.setText(profile.email)
                AppPreferences.setUserEmail(requireContext(), profile.email)
            }
            if (b.locationInput.text.isNullOrBlank() && profile.location.isNotBlank()) {
                b.locationInput.setText(profile.location)
                AppPreferences.setLocationText(requireContext(), profile.location)
            }

            // Always trust the server for the sharing flag and the
            // subscription/balance fields.
            b.locationSwitch.isChecked = profile.locationShared
            // If the value differs, the isChecked assignment above also fires the switch listener,
            // which saves the profile without a toast.
            AppPreferences.setLocationSharingEnabled(requireContext(), profile.locationShared)

            // Server values go through the cache so that the online and offline paths both render
            // through renderCachedBalance.
            AppPreferences.setCachedBalance(
                requireContext(),
                CachedBalance(
                    plan = profile.plan,
                    webResponseBalance = profile.webResponseBalance,
                    bundleBalance = profile.bundleBalance,
                    nextPurchase = profile.nextPurchase,
                )
            )
            renderCachedBalance()

            // Fields that exist locally but are missing on the server.
            val nameOnlyLocal = profile.name.isBlank() && b.nameInput.text.isNullOrBlank().not()
            val emailOnlyLocal = profile.email.isBlank() && b.emailInput.text.isNullOrBlank().not()
            val locationOnlyLocal = profile.location.isBlank() && b.locationInput.text.isNullOrBlank().not()
            val anyLocalOnly = nameOnlyLocal || emailOnlyLocal || locationOnlyLocal

            if (anyLocalOnly.not()) {
                // Re-baseline so the server values we just pulled in don't count
                // as "unsaved edits" and show the save button.
                captureProfileBaseline()
            } else {
                // Push the local values the server doesn't have yet.
                saveProfileFields(showFeedback = false)
            }
        }
    }

    private fun saveProfileFields(showFeedback: Boolean) {
        // Values are trimmed before they are persisted and sent, but the baseline taken below
        // reads the untrimmed text still in the inputs.
        val name = binding.nameInput.text?.toString()?.trim().orEmpty()
        val email = binding.emailInput.text?.toString()?.trim().orEmpty()
        val location = binding.locationInput.text?.toString()?.trim().orEmpty()
        val sharing = binding.locationSwitch.isChecked

        AppPreferences.setUserName(requireContext(), name)
        AppPreferences.setUserEmail(requireContext(), email)
        AppPreferences.setLocationText(requireContext(), location)

        // Freeze these as the new baseline immediately so the save button
        // hides right away; re-show only if the user types again.
        captureProfileBaseline()

        // Runs in the view's lifecycle scope, so leaving the screen cancels the request even
        // though preferences were already written.
        viewLifecycleOwner.lifecycleScope.launch {
            val ok = ProfileApi.updateProfile(requireContext(), name, email, location, sharing)
            // The toast appears only for explicit saves and only while the view still exists.
            if (showFeedback && _binding != null) {
                val msg = if (ok) R.string.settings_profile_saved else R.string.settings_profile_save_failed
                Toast.makeText(requireContext(), getString(msg), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Any plan value other than "paid", including an unknown one, shows the free label; a null
     * nextPurchase shows the offline text instead.
     */
    private fun renderCachedBalance() {
        val cached = AppPreferences.getCachedBalance(requireContext())
        binding.planText.text = getString(
            if (cached.plan == "paid") R.string.settings_plan_paid else R.string.settings_plan_free
        )
        binding.webBalanceText.text = getString(R.string.settings_web_balance, cached.webResponseBalance)
        binding.bundleBalanceText.text = getString(R.string.settings_bundle_balance, cached.bundleBalance)
        binding.nextPurchaseText.text = if (cached.nextPurchase != null) {
            getString(R.string.settings_next_purchase, cached.nextPurchase)
        } else {
            getString(R.string.settings_balance_offline)
        }
    }

    private fun setupSimPicker() {
        val sims = SimHelper.getAvailableSims(requireContext())
        // With zero or one SIM there is nothing to choose, so the header and group are hidden and
        // the empty message is shown.
        if (sims.size < 2) {
            binding.simSectionHeader.visibility = View.GONE
            binding.simRadioGroup.visibility = View.GONE
            binding.simEmptyText.visibility = View.VISIBLE
            return
        }
        binding.simEmptyText.visibility = View.GONE

        // Clears earlier radios so a rebuilt view does not duplicate them.
        binding.simRadioGroup.removeAllViews()
        val currentId = AppPreferences.getPreferredSubscriptionId(requireContext())
        // Radio ids come from generateViewId and differ from subscription ids, so this map
        // translates the checked radio back to its SIM.
        val idFor = mutableMapOf<Int, Int>() // radio id -> subscriptionId

        sims.forEach { sim ->
            val radio = RadioButton(requireContext())
            radio.text = sim.label
            radio.id = View.generateViewId()
            // A stored id that matches no current SIM leaves every radio unchecked. The default
            // below applies only to INVALID_SUBSCRIPTION_ID.
            radio.isChecked = sim.subscriptionId == currentId
            idFor[radio.id] = sim.subscriptionId
            binding.simRadioGroup.addView(radio)
        }

        // If nothing was selected yet, default to the first SIM and persist it.
        if (currentId == SubscriptionManager.INVALID_SUBSCRIPTION_ID && sims.isNotEmpty()) {
            (binding.simRadioGroup.getChildAt(0) as RadioButton).isChecked = true
            // The group's listener is not attached yet, so checking the first radio does not
            // persist anything; the id is saved explicitly here.
            AppPreferences.setPreferredSubscriptionId(requireContext(), sims.first().subscriptionId)
        }

        // A checked id missing from the map is ignored rather than saved.
        binding.simRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val newId = idFor[checkedId] ?: return@setOnCheckedChangeListener
            AppPreferences.setPreferredSubscriptionId(requireContext(), newId)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view hierarchy; any later use of binding would throw, while code that
        // checks _binding stops.
        _binding = null
    }
}
