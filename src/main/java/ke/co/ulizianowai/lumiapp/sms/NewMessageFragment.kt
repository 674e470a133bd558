/*
 * Shows a form for starting a new conversation and hands the parsed recipients to ThreadFragment.
 * Recipients are typed, or appended one at a time by a contact-picker result that reads the number
 * from the returned row. On continue, the raw text is split, normalized through SmsRepository,
 * de-duplicated and checked for digit count before the thread screen is pushed on top. The view
 * binding is shared by every step and is only valid between onCreateView and onDestroyView. Any
 * prefill text from the arguments is passed on unchanged to the thread.
 */
package ke.co.ulizianowai.lumiapp.sms

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.databinding.FragmentNewMessageBinding

/**
 * Lets the user start a new conversation with one or more recipients.
 *
 * Recipients go into the [binding.toInput] text field, separated by commas, semicolons or
 * newlines. They can be typed by hand or added with **Pick from contacts**, which launches a
 * contact picker and appends the chosen number.
 *
 * Optionally prefilled (via [prefillText]/[newInstance]) with a message body to forward — in that
 * case the recipient field is still left empty for the user to fill in.
 */
class NewMessageFragment : Fragment() {

    /**
     * Null while no view exists; the binding getter throws if used before onCreateView or after
     * onDestroyView.
     */
    private var _binding: FragmentNewMessageBinding? = null
    private val binding get() = _binding!!

    /**
     * Read from the arguments on every access, so it is null when the fragment was built with the
     * no-argument newInstance.
     */
    private val prefillText: String? get() = arguments?.getString(ARG_PREFILL_TEXT)

    /**
     * Registered at construction, as the Activity Result API requires registration before the
     * fragment is started. If the user cancels, or no readable number comes back, the field is
     * left untouched. Example: field "0711222333 " plus picked "0722444555" gives "0711222333,
     * 0722444555".
     */
    private val contactPickerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val contactUri = result.data?.data ?: return@registerForActivityResult
        val (number, name) = readPickedContact(contactUri) ?: return@registerForActivityResult
        val current = binding.toInput.text?.toString()?.trim().orEmpty()
        val updated = if (current.isBlank()) number else "$current, $number"
        binding.toInput.setText(updated)
        // Moves the cursor past the appended number so further typing continues at the end.
        binding.toInput.setSelection(binding.toInput.text?.length ?: 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentNewMessageBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A prefill means a forward, so the toolbar gets the forward title; the recipient field
        // still starts empty.
        if (prefillText != null) binding.toolbar.title = getString(R.string.new_message_forward_title)

        binding.toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }
        binding.pickContactButton.setOnClickListener { pickContact() }
        binding.continueButton.setOnClickListener { attemptContinue() }
        binding.toInput.requestFocus()
    }

    /**
     * If no activity can handle the pick intent, the launch throws and a toast is shown instead of
     * crashing.
     */
    private fun pickContact() {
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
        try {
            contactPickerLauncher.launch(intent)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Couldn't open contacts", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads only the first row of the picked URI and looks up columns by name, so a missing column
     * gives -1 and a null value. It returns null when there is no row or the number is blank, and
     * the name falls back to the number.
     */
    private fun readPickedContact(contactUri: Uri): Pair<String, String>? {
        val cursor = requireContext().contentResolver.query(contactUri, null, null, null, null)
        return cursor?.use {
            if (!it.moveToFirst()) return@use null
            val numberIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val nameIndex = it.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            val number = if (numberIndex >= 0) it.getString(numberIndex) else null
            val displayName = if (nameIndex >= 0) it.getString(nameIndex) else null
            if (number.isNullOrBlank()) null else number to (displayName ?: number)
        }
    }

    private fun attemptContinue() {
        val raw = binding.toInput.text?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) {
            showError(getString(R.string.new_message_error_empty))
            return
        }

        // Runs of commas, semicolons and newlines count as one separator. Example:
        // "0711222333;\n0711222333," splits into two equal entries and an empty one; after
        // trimming, filtering and normalizing, distinct leaves one address.
        val addresses = raw.split(Regex("[,;\\n]+"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { SmsRepository.normalizeAddress(it) }
            .distinct()

        // Reached when the text held only separators, e.g. ",;".
        if (addresses.isEmpty()) {
            showError(getString(R.string.new_message_error_invalid))
            return
        }
        // Every address needs at least seven digits.
        if (addresses.any { it.count { c -> c.isDigit() } < 7 }) {
            showError(getString(R.string.new_message_error_invalid))
            return
        }

        // Only the first address is looked up in contacts; several recipients get a count title
        // instead of a name.
        val firstAddress = addresses.first()
        val contactInfo = ContactsHelper.lookup(requireContext(), firstAddress)
        val displayName = if (addresses.size == 1) {
            contactInfo?.displayName ?: firstAddress
        } else {
            getString(R.string.group_message_recipient_count, addresses.size)
        }
        openThread(firstAddress, displayName, addresses)
    }

    /**
     * add keeps this fragment under the thread, and addToBackStack lets back return to the
     * filled-in form.
     */
    private fun openThread(address: String, displayName: String, recipientAddresses: List<String>) {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, ThreadFragment.newInstance(
                address,
                displayName,
                isLumi = address == "Lumi",
                prefillText = prefillText,
                recipientAddresses = recipientAddresses
            ))
            .addToBackStack(null)
            .commit()
    }

    private fun showError(message: String) {
        binding.errorText.text = message
        binding.errorText.visibility = View.VISIBLE
    }

    /**
     * Drops the binding so the fragment holds no views after its view is destroyed.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }

    companion object {
        private const val ARG_PREFILL_TEXT = "prefillText"

        fun newInstance() = NewMessageFragment()
        /**
         * The prefill travels in the arguments bundle, so it survives the fragment being
         * recreated.
         */
        fun newInstance(prefillText: String) = NewMessageFragment().apply {
            arguments = Bundle().apply { putString(ARG_PREFILL_TEXT, prefillText) }
        }
    }
}
