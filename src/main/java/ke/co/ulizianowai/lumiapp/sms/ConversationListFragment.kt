/*
 * Shows the SMS conversation list and lets the user open a conversation, start a new message,
 * search, or select several conversations to mark read, block or delete. The list comes from
 * SmsRepository through reloadConversations, which runs on view creation, resume, unhide, after
 * each bulk action and on a local new-message broadcast. Selection lives in selectionMode and
 * selectedAddresses and changes only through toggleSelection or exitSelectionMode. Both push the
 * state to the adapter and rebuild the toolbar, which enables the back callback only while
 * selecting. Other screens are added on top in fragmentContainer with a back-stack entry.
 */
package ke.co.ulizianowai.lumiapp.sms

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.databinding.FragmentConversationListBinding
import ke.co.ulizianowai.lumiapp.settings.AppPreferences
import ke.co.ulizianowai.lumiapp.settings.SettingsFragment
import ke.co.ulizianowai.lumiapp.ussd.BillsUtilitiesFragment

class ConversationListFragment : Fragment() {

    private var _binding: FragmentConversationListBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window the non-null
     * assertion throws.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: ConversationAdapter
    /**
     * Holds the last full list from reloadConversations; search results go straight to the adapter
     * and do not replace it.
     */
    private var conversations: List<ConversationSummary> = emptyList()
    private var selectionMode = false
    /**
     * Linked set keeps selection order and rejects duplicates, which toggleSelection relies on to
     * tell add from remove.
     */
    private val selectedAddresses = linkedSetOf<String>()
    private lateinit var backPressedCallback: OnBackPressedCallback

    /**
     * Registered only between onResume and onPause, so it refreshes the list only while this
     * screen is resumed.
     */
    private val newMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reloadConversations()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentConversationListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.popupTheme = R.style.ThemeOverlay_Lumi_PopupMenu

        // Starts disabled so back behaves normally; updateToolbarForSelectionState turns it on in
        // selection mode. Registration with viewLifecycleOwner removes it when the view is
        // destroyed.
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() { exitSelectionMode() }
        }
        // Must run before updateToolbarForSelectionState below, which reads the lateinit
        // backPressedCallback.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)

        adapter = ConversationAdapter(
            { conversation ->
                SmsRepository.markThreadAsRead(requireContext(), conversation.address)
                // Reloads right after marking read so the unread state is already cleared when the
                // user comes back.
                reloadConversations()
                // Lumi conversations go to MainActivity instead of a thread; if the host is not
                // MainActivity, nothing opens.
                if (conversation.isLumi) {
                    (activity as? MainActivity)?.openLumiChatOrPromptForAccount()
                } else {
                    openThread(
                        address = conversation.address,
                        displayName = conversation.displayName,
                        isLumi = conversation.isLumi,
                        scrollToMessageId = conversation.matchedMessageId
                    )
                }
            },
            { conversation ->
                selectionMode = true
                // Selection mode is set first. If this address was already selected, the toggle
                // removes it, and an empty set ends selection mode at once.
                toggleSelection(conversation.address)
            },
            { conversation ->
                toggleSelection(conversation.address)
            }
        )

        binding.conversationList.layoutManager = LinearLayoutManager(requireContext())
        binding.conversationList.adapter = adapter
        binding.newMessageFab.setOnClickListener { openNewMessage() }
        binding.lumiFab.setOnClickListener { (activity as? MainActivity)?.openLumiChatOrPromptForAccount() }

        updateToolbarForSelectionState()
        reloadConversations()
    }

    private fun openNewMessage() {
        // Uses add rather than replace, so this fragment stays attached underneath, and back pops
        // the new screen.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, NewMessageFragment.newInstance())
            .addToBackStack(null)
            .commit()
    }

    /**
     * scrollToMessageId carries the summary's matchedMessageId and may be null.
     */
    private fun openThread(address: String, displayName: String, isLumi: Boolean, scrollToMessageId: Long? = null) {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, ThreadFragment.newInstance(address, displayName, isLumi, scrollToMessageId = scrollToMessageId))
            .addToBackStack(null)
            .commit()
    }

    private fun reloadConversations() {
        // Submitting the full list also replaces any search results currently shown.
        conversations = SmsRepository.getConversations(requireContext())
        adapter.submitList(conversations)
    }

    private fun toggleSelection(address: String) {
        // add returns false when the address is already present, so the same call removes it. For
        // example, with {A, B}, toggling B leaves {A}.
        if (!selectedAddresses.add(address)) selectedAddresses.remove(address)
        // Deselecting the last item leaves selection mode: toggling A on {A} gives an empty set
        // and selectionMode false.
        if (selectedAddresses.isEmpty()) selectionMode = false
        adapter.setSelectionState(selectionMode, selectedAddresses)
        updateToolbarForSelectionState()
    }

    private fun exitSelectionMode() {
        selectionMode = false
        selectedAddresses.clear()
        adapter.setSelectionState(false, emptySet())
        updateToolbarForSelectionState()
    }

    private fun updateToolbarForSelectionState() {
        // While selecting, back clears the selection instead of popping the fragment.
        backPressedCallback.isEnabled = selectionMode
        // inflateMenu appends items, so the menu is cleared first to avoid duplicates on every
        // rebuild.
        binding.toolbar.menu.clear()

        if (selectionMode) {
            binding.toolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_close)
            binding.toolbar.setNavigationOnClickListener { exitSelectionMode() }
            // The selected count fills the format string, e.g. three selected conversations pass
            // 3.
            binding.toolbar.title = getString(R.string.conversation_selected_count, selectedAddresses.size)
            binding.toolbar.subtitle = null
            binding.toolbar.inflateMenu(R.menu.menu_conversation_list_selection)
            binding.toolbar.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_mark_read -> { markSelectedAsRead(); true }
                    R.id.action_block -> { confirmBlockSelected(); true }
                    R.id.action_delete -> { confirmDeleteSelected(); true }
                    else -> false
                }
            }
        } else {
            // The close-icon listener set in selection mode is not removed, but with no navigation
            // icon there is nothing to tap.
            binding.toolbar.navigationIcon = null
            binding.toolbar.title = getString(R.string.offline_header)
            binding.toolbar.subtitle = null
            setupNormalToolbarMenu()
        }
    }

    private fun setupNormalToolbarMenu() {
        binding.toolbar.inflateMenu(R.menu.menu_conversation_list)
        binding.toolbar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_settings -> {
                    parentFragmentManager.beginTransaction()
                        .add(R.id.fragmentContainer, SettingsFragment())
                        .addToBackStack(null)
                        .commit()
                    true
                }
                R.id.action_bills_utilities -> {
                    parentFragmentManager.beginTransaction()
                        .add(R.id.fragmentContainer, BillsUtilitiesFragment())
                        .addToBackStack(null)
                        .commit()
                    true
                }
                else -> false
            }
        }
        // If the item is missing or its action view is not a SearchView, the search setup is
        // skipped.
        val searchItem = binding.toolbar.menu.findItem(R.id.action_search)
        (searchItem?.actionView as? SearchView)?.apply {
            queryHint = getString(R.string.search)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Submit does nothing extra because filtering already happens on every text
                // change.
                override fun onQueryTextSubmit(query: String?) = true
                override fun onQueryTextChange(newText: String?): Boolean {
                    // A null query becomes an empty string. The results are shown without updating
                    // the conversations field.
                    adapter.submitList(SmsRepository.searchConversations(requireContext(), newText.orEmpty()))
                    return true
                }
            })
            searchItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem) = true
                // Collapsing the search view brings back the full list.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    reloadConversations()
                    return true
                }
            })
        }
    }

    private fun markSelectedAsRead() {
        // Marks every selected thread before exitSelectionMode clears the set.
        selectedAddresses.toList().forEach { SmsRepository.markThreadAsRead(requireContext(), it) }
        exitSelectionMode()
        reloadConversations()
        Toast.makeText(requireContext(), R.string.conversation_marked_read, Toast.LENGTH_SHORT).show()
    }

    private fun confirmBlockSelected() {
        val count = selectedAddresses.size
        // Nothing is selected, so no dialog is shown.
        if (count == 0) return
        AlertDialog.Builder(requireContext())
            .setTitle(resources.getQuantityString(R.plurals.conversation_block_confirm_title, count, count))
            .setMessage(R.string.conversation_block_confirm_message)
            .setPositiveButton(R.string.conversation_action_block) { _, _ -> blockSelected() }
            .setNegativeButton(R.string.reminders_cancel_button, null)
            .show()
    }

    private fun blockSelected() {
        // Must run before exitSelectionMode, which empties selectedAddresses.
        AppPreferences.blockAddresses(requireContext(), selectedAddresses.toList())
        exitSelectionMode()
        reloadConversations()
        Toast.makeText(requireContext(), R.string.conversation_blocked, Toast.LENGTH_SHORT).show()
    }

    private fun confirmDeleteSelected() {
        val count = selectedAddresses.size
        // count picks the plural form and is also the format argument, e.g. 2 shows the form for
        // two with 2 in the title.
        if (count == 0) return
        AlertDialog.Builder(requireContext())
            .setTitle(resources.getQuantityString(R.plurals.conversation_delete_confirm_title, count, count))
            .setMessage(R.string.conversation_delete_confirm_message)
            .setPositiveButton(R.string.conversation_action_delete) { _, _ -> deleteSelected() }
            .setNegativeButton(R.string.reminders_cancel_button, null)
            .show()
    }

    private fun deleteSelected() {
        // Deletes while the set is still filled; the next line clears it.
        selectedAddresses.toList().forEach { SmsRepository.deleteConversation(requireContext(), it) }
        exitSelectionMode()
        reloadConversations()
        Toast.makeText(requireContext(), R.string.conversation_deleted, Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        // Pairs with the unregister in onPause. The reload below picks up changes missed while
        // paused.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(newMessageReceiver, IntentFilter(SmsReceiver.ACTION_NEW_MESSAGE))
        reloadConversations()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(newMessageReceiver)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Skips the reload when there is no view, since the adapter is only set up in
        // onViewCreated.
        if (!hidden && _binding != null) reloadConversations()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding with the view; later use of binding would throw.
        _binding = null
    }
}
