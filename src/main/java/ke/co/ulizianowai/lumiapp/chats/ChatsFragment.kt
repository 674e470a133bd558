/*
 * Shows the user's chat sessions, fetched from ChatSessionApi, and lets them tap one to switch to
 * it or start a new chat through LumiSync, leaving the screen on success. A long press enters
 * multi-select, where the toolbar swaps to a rename/delete menu and back clears the selection
 * instead of leaving. Switch, new chat, rename and delete share the actionInFlight flag, so only
 * one of them runs at a time. After each suspend call, the coroutine checks _binding, because the
 * view may have been destroyed in the meantime. Every change to selectedIds or selectionMode ends
 * in updateToolbarForSelectionState, which keeps the toolbar, menu and back handler in step.
 */
package ke.co.ulizianowai.lumiapp.chats

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.api.ChatSessionApi
import ke.co.ulizianowai.lumiapp.api.ChatSessionSummary
import ke.co.ulizianowai.lumiapp.databinding.FragmentChatsBinding
import ke.co.ulizianowai.lumiapp.sms.LumiSync
import kotlinx.coroutines.launch

// Session-switcher list. Fetching, switching, renaming and deleting go
// through ChatSessionApi and LumiSync; this fragment only shows results.
class ChatsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. The binding getter throws outside that
     * window, so coroutines test _binding itself before touching views.
     */
    private var _binding: FragmentChatsBinding? = null
    private val binding get() = _binding!!

    private lateinit var adapter: ChatSessionAdapter
    /**
     * Holds the last successful fetch and is left unchanged when a fetch fails.
     * promptRenameSelected looks the selected id up here to get the current title.
     */
    private var sessions: List<ChatSessionSummary> = emptyList()
    // Guards against double-tapping a session/New Chat while one
    // switch/create/rename/delete is already in flight.
    private var actionInFlight = false

    // Multi-select state.
    private val selectedIds = mutableSetOf<String>()
    /**
     * True only while selectedIds is non-empty. toggleSelection turns it off when the last id is
     * removed, and exitSelectionMode resets both.
     */
    private var selectionMode = false

    /**
     * Must be assigned before updateToolbarForSelectionState first runs, because that method
     * writes isEnabled on it. onViewCreated creates it before that call.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root itself.
        _binding = FragmentChatsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.setPopupTheme(R.style.ThemeOverlay_Lumi_PopupMenu)

        // Exiting selection mode shouldn't also pop the whole Chats screen, so
        // back gets its own handler while selecting - enabled by
        // updateToolbarForSelectionState().
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                exitSelectionMode()
            }
        }
        // Tied to viewLifecycleOwner, so it is removed with the view. It starts disabled and is
        // enabled only while selecting.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)

        // The third lambda only toggles the id, while the long-press lambda also switches
        // selection mode on before toggling.
        adapter = ChatSessionAdapter(
            { session -> onSessionTapped(session) },
            { session -> onSessionLongPressed(session) },
            { session -> toggleSelection(session.id) }
        )
        binding.sessionList.layoutManager = LinearLayoutManager(requireContext())
        binding.sessionList.adapter = adapter

        // Sets the normal toolbar and disables the back handler before any selection exists.
        updateToolbarForSelectionState()
        loadSessions()
    }

    private fun loadSessions() {
        // Hides the list and the empty text until the fetch returns, so stale content isn't shown
        // beside the spinner.
        binding.loadingSpinner.visibility = View.VISIBLE
        binding.emptyText.visibility = View.GONE
        binding.sessionList.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            val result = ChatSessionApi.fetchSessions(requireContext())
            // The view may have been destroyed during the fetch, so the coroutine stops without
            // touching binding.
            if (_binding == null) return@launch
            binding.loadingSpinner.visibility = View.GONE
            binding.sessionList.visibility = View.VISIBLE

            // A null result is treated as a failed load, kept apart from an empty list. The
            // adapter keeps whatever it showed before, and the error text is shown above it.
            if (result == null) {
                binding.emptyText.visibility = View.VISIBLE
                binding.emptyText.text = getString(R.string.chats_load_error)
                return@launch
            }
            sessions = result
            adapter.submitList(result)
            // The empty message is always written but is visible only when the result has zero
            // sessions.
            binding.emptyText.visibility = if (result.isEmpty()) View.VISIBLE else View.GONE
            binding.emptyText.text = getString(R.string.chats_empty)
        }
    }

    private fun onSessionTapped(session: ChatSessionSummary) {
        if (actionInFlight) return
        actionInFlight = true
        binding.switchingOverlay.visibility = View.VISIBLE

        viewLifecycleOwner.lifecycleScope.launch {
            val ok = LumiSync.switchSession(requireContext(), session.id)
            if (_binding == null) return@launch
            actionInFlight = false
            if (ok) {
                // On success the screen is left, so the overlay is never hidden on this path.
                parentFragmentManager.popBackStack()
            } else {
                binding.switchingOverlay.visibility = View.GONE
                Toast.makeText(requireContext(), R.string.chats_switch_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startNewChat() {
        if (actionInFlight) return
        actionInFlight = true
        binding.switchingOverlay.visibility = View.VISIBLE

        viewLifecycleOwner.lifecycleScope.launch {
            val ok = LumiSync.startNewChat(requireContext())
            if (_binding == null) return@launch
            actionInFlight = false
            if (ok) {
                parentFragmentManager.popBackStack()
            } else {
                binding.switchingOverlay.visibility = View.GONE
                Toast.makeText(requireContext(), R.string.chats_new_chat_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onSessionLongPressed(session: ChatSessionSummary) {
        selectionMode = true
        toggleSelection(session.id)
    }

    private fun toggleSelection(id: String) {
        // Set.add returns false when the id is already present, so one call toggles it. For
        // example, "a" absent gets added; tapped again it is removed.
        if (!selectedIds.add(id)) selectedIds.remove(id)
        // Removing the last selected id leaves selection mode without an explicit exit.
        if (selectedIds.isEmpty()) selectionMode = false
        adapter.setSelectionState(selectionMode, selectedIds)
        updateToolbarForSelectionState()
    }

    private fun exitSelectionMode() {
        selectionMode = false
        selectedIds.clear()
        adapter.setSelectionState(false, emptySet())
        updateToolbarForSelectionState()
    }

    private fun updateToolbarForSelectionState() {
        // Back is intercepted only while selecting, so the first back press clears the selection
        // instead of popping the screen.
        backPressedCallback.isEnabled = selectionMode
        // inflateMenu adds to the existing items, so without this clear, each toggle would stack
        // another copy of the menu.
        binding.toolbar.menu.clear()

        if (selectionMode) {
            binding.toolbar.navigationIcon =
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_close)
            binding.toolbar.setNavigationOnClickListener { exitSelectionMode() }
            binding.toolbar.title = getString(R.string.chats_selected_count, selectedIds.size)
            binding.toolbar.inflateMenu(R.menu.menu_chats_selection)
            // Rename needs a single target - hidden (not just disabled) when
            // more than one session is selected.
            binding.toolbar.menu.findItem(R.id.action_rename)?.isVisible = selectedIds.size == 1
            binding.toolbar.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_rename -> {
                        promptRenameSelected()
                        true
                    }
                    R.id.action_delete -> {
                        confirmDeleteSelected()
                        true
                    }
                    else -> false
                }
            }
        } else {
            binding.toolbar.navigationIcon =
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_back)
            binding.toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }
            binding.toolbar.title = getString(R.string.menu_chats)
            binding.toolbar.inflateMenu(R.menu.menu_chats)
            binding.toolbar.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_new_chat -> {
                        startNewChat()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    private fun promptRenameSelected() {
        // singleOrNull gives null for zero or several ids, so rename does nothing unless exactly
        // one session is selected.
        val id = selectedIds.singleOrNull() ?: return
        // If the selected id isn't in the last fetched list, no dialog is shown.
        val session = sessions.firstOrNull { it.id == id } ?: return
        showRenameDialog(session)
    }

    private fun showRenameDialog(session: ChatSessionSummary) {
        // Converts dp to pixels. At density 2.0, 12 dp becomes 24 px and 20 dp becomes 40 px.
        val density = resources.displayMetrics.density
        val input = EditText(requireContext()).apply {
            setText(session.title)
            // Cursor at the end of the existing name.
            setSelection(text?.length ?: 0)
            isSingleLine = true
            background = ContextCompat.getDrawable(context, R.drawable.bg_message_input)
            setTextColor(ContextCompat.getColor(context, R.color.input_text_color))
            setHintTextColor(ContextCompat.getColor(context, R.color.input_hint_color))
            hint = getString(R.string.chats_rename_hint)
            setPadding(
                (density * 12).toInt(), (density * 12).toInt(),
                (density * 12).toInt(), (density * 12).toInt()
            )
        }
        val container = FrameLayout(requireContext()).apply {
            setPadding(
                (density * 20).toInt(), (density * 8).toInt(),
                (density * 20).toInt(), 0
            )
            addView(input)
        }

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.chats_rename_title)
            .setView(container)
            .setPositiveButton(R.string.chats_rename_save, null)
            .setNegativeButton(R.string.reminders_cancel_button, null)
            .create()

        dialog.setOnShowListener {
            // Overriding the positive button here (rather than via
            // setPositiveButton's listener) so a blank name can be rejected
            // with a toast without the dialog dismissing.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Trimming makes a name of only spaces empty, so it is rejected like a blank one.
                val newTitle = input.text?.toString()?.trim().orEmpty()
                if (newTitle.isEmpty()) {
                    Toast.makeText(requireContext(), R.string.chats_rename_empty, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                // The dialog closes before the request starts. If another action is already in
                // flight, performRename returns and the new name is dropped.
                performRename(session.id, newTitle)
            }
        }
        dialog.show()
    }

    private fun performRename(sessionId: String, newTitle: String) {
        if (actionInFlight) return
        actionInFlight = true
        binding.switchingOverlay.visibility = View.VISIBLE

        viewLifecycleOwner.lifecycleScope.launch {
            val ok = ChatSessionApi.renameSession(requireContext(), sessionId, newTitle)
            if (_binding == null) return@launch
            actionInFlight = false
            binding.switchingOverlay.visibility = View.GONE
            // The selection is cleared whether or not the rename succeeded, but the list reloads
            // only on success.
            exitSelectionMode()
            if (ok) {
                loadSessions()
            } else {
                Toast.makeText(requireContext(), R.string.chats_rename_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun confirmDeleteSelected() {
        // count serves both as the plural selector and as the number formatted into the title.
        val count = selectedIds.size
        if (count == 0) return
        AlertDialog.Builder(requireContext())
            .setTitle(resources.getQuantityString(R.plurals.chats_delete_confirm_title, count, count))
            .setMessage(R.string.chats_delete_confirm_message)
            .setPositiveButton(R.string.chats_delete_button) { _, _ -> deleteSelected() }
            .setNegativeButton(R.string.reminders_cancel_button, null)
            .show()
    }

    private fun deleteSelected() {
        if (actionInFlight) return
        // The ids are copied before the coroutine starts, so the request gets a fixed list that
        // later changes to selectedIds can't alter.
        val idsToDelete = selectedIds.toList()
        actionInFlight = true
        binding.switchingOverlay.visibility = View.VISIBLE

        viewLifecycleOwner.lifecycleScope.launch {
            val ok = ChatSessionApi.deleteSessions(requireContext(), idsToDelete)
            if (_binding == null) return@launch
            actionInFlight = false
            binding.switchingOverlay.visibility = View.GONE
            exitSelectionMode()
            if (!ok) {
                Toast.makeText(requireContext(), R.string.chats_delete_failed, Toast.LENGTH_SHORT).show()
            }
            // Reload either way so the list matches the server.
            loadSessions()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the destroyed view hierarchy. Running coroutines see the
        // null and skip their UI updates.
        _binding = null
    }

}
