/*
 * Shows the user's reminders split into pending, current and past lists, and lets them add and
 * delete reminders through ReminderApi. onViewCreated wires the tab buttons and the add button,
 * then loadReminders fetches all sections at once into the sections field. switchTab only records
 * activeTab and redraws from that cached data, so changing tabs never triggers a new request. A
 * successful create or delete calls loadReminders again to refresh the cache. Each coroutine runs
 * in the view lifecycle scope and rechecks _binding after its request, because the view may be
 * destroyed while the request is in flight.
 */
package ke.co.ulizianowai.lumiapp.reminders

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.api.CreateReminderResult
import ke.co.ulizianowai.lumiapp.api.Reminder
import ke.co.ulizianowai.lumiapp.api.ReminderApi
import ke.co.ulizianowai.lumiapp.api.ReminderSections
import ke.co.ulizianowai.lumiapp.databinding.DialogCreateReminderBinding
import ke.co.ulizianowai.lumiapp.databinding.FragmentRemindersBinding
import kotlinx.coroutines.launch

/**
 * Lists reminders in three selectable tabs - Pending, Current and Past - and lets the user
 * create new reminders and delete existing ones.
 */
class RemindersFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. The binding getter throws while it is
     * null, so asynchronous code tests _binding first.
     */
    private var _binding: FragmentRemindersBinding? = null
    private val binding get() = _binding!!

    private lateinit var adapter: ReminderAdapter
    /**
     * Null until the first fetch finishes. renderActiveTab draws nothing while it is null.
     */
    private var sections: ReminderSections? = null
    /**
     * Kept across reloads, so after each fetch the same tab is drawn again.
     */
    private var activeTab: Tab = Tab.PENDING

    private enum class Tab { PENDING, CURRENT, PAST }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRemindersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // renderActiveTab passes showDeleteButton as true only for the pending tab.
        adapter = ReminderAdapter(onDelete = { confirmDelete(it) })
        binding.reminderList.layoutManager = LinearLayoutManager(requireContext())
        binding.reminderList.adapter = adapter

        binding.tabPending.setOnClickListener { switchTab(Tab.PENDING) }
        binding.tabCurrent.setOnClickListener { switchTab(Tab.CURRENT) }
        binding.tabPast.setOnClickListener { switchTab(Tab.PAST) }
        binding.addReminderFab.setOnClickListener { showCreateDialog() }

        // Sets the tab highlight first. Its render returns early because sections is still null,
        // so the list is drawn only once the fetch below completes.
        switchTab(Tab.PENDING)
        loadReminders()
    }

    private fun switchTab(tab: Tab) {
        activeTab = tab
        // A resource id of 0 clears the background, so only the chosen tab keeps the selected
        // drawable.
        binding.tabPending.setBackgroundResource(
            if (tab == Tab.PENDING) R.drawable.bg_tab_selected else 0
        )
        binding.tabCurrent.setBackgroundResource(
            if (tab == Tab.CURRENT) R.drawable.bg_tab_selected else 0
        )
        binding.tabPast.setBackgroundResource(
            if (tab == Tab.PAST) R.drawable.bg_tab_selected else 0
        )
        renderActiveTab()
    }

    private fun loadReminders() {
        // The list and empty text stay hidden while loading. renderActiveTab sets the empty text's
        // visibility again once data arrives.
        binding.loadingSpinner.visibility = View.VISIBLE
        binding.emptyText.visibility = View.GONE
        binding.reminderList.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            val fetched = ReminderApi.fetchAll(requireContext())
            // Stops here if the view was destroyed during the fetch, before binding would throw.
            if (_binding == null) return@launch

            sections = fetched
            binding.loadingSpinner.visibility = View.GONE
            binding.reminderList.visibility = View.VISIBLE
            renderActiveTab()
        }
    }

    private fun renderActiveTab() {
        // Called from both clicks and coroutine results, so it guards against a destroyed view or
        // missing data on its own.
        if (_binding == null) return
        val currentSections = sections ?: return

        // For example, the CURRENT tab yields the current list, its own empty message and no
        // delete buttons.
        val (list, emptyMessage, showDelete) = when (activeTab) {
            Tab.PENDING -> Triple(
                currentSections.pending,
                R.string.reminders_empty_pending,
                true,
            )
            Tab.CURRENT -> Triple(
                currentSections.current,
                R.string.reminders_empty_current,
                false,
            )
            Tab.PAST -> Triple(
                currentSections.past,
                R.string.reminders_empty_past,
                false,
            )
        }

        adapter.submit(list, showDeleteButton = showDelete)
        // The message is shown only when the selected list has no items, and its text is reset on
        // every render to match the tab.
        binding.emptyText.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        binding.emptyText.text = getString(emptyMessage)
    }

    private fun showCreateDialog() {
        val dialogBinding = DialogCreateReminderBinding.inflate(LayoutInflater.from(requireContext()))
        val priorities = resources.getStringArray(R.array.reminder_priorities)
        dialogBinding.prioritySpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            priorities
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        // Selects "MEDIUM" by default. If the array lacks it, indexOf returns -1, which is coerced
        // to 0, the first entry.
        dialogBinding.prioritySpinner.setSelection(
            priorities.indexOf("MEDIUM").coerceAtLeast(0)
        )

        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.reminders_dialog_title)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.reminders_create_button, null)
            .setNegativeButton(R.string.reminders_cancel_button, null)
            .create()

        // Replace the positive button's handler so the dialog stays open when validation fails
        dialog.setOnShowListener {
            // getButton is called inside the show listener because the button exists only once the
            // dialog is shown.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Input is trimmed, so a task of only spaces counts as empty and is rejected.
                val task = dialogBinding.taskInput.text?.toString()?.trim().orEmpty()
                if (task.isEmpty()) {
                    Toast.makeText(
                        requireContext(),
                        R.string.reminders_task_required,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
                val timeText = dialogBinding.timeInput.text?.toString()?.trim().orEmpty()
                // If the selected position is outside the array, for example -1 when nothing is
                // selected, the priority falls back to "MEDIUM".
                val priority = priorities.getOrElse(dialogBinding.prioritySpinner.selectedItemPosition) { "MEDIUM" }

                createReminder(task, timeText, priority)
                // The dialog closes at once, before the request finishes. The outcome is reported
                // later by a toast.
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    private fun createReminder(task: String, timeText: String, priority: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            // A blank time is sent as null rather than an empty string.
            val result = ReminderApi.createReminder(
                requireContext(),
                task,
                timeText.ifBlank { null },
                priority
            )
            if (_binding == null) return@launch

            when (result) {
                is CreateReminderResult.Success -> {
                    Toast.makeText(
                        requireContext(),
                        R.string.reminders_created,
                        Toast.LENGTH_SHORT
                    ).show()
                    // Switching first re-renders the old cache on the pending tab. loadReminders
                    // then hides the list and refetches.
                    switchTab(Tab.PENDING)
                    loadReminders()
                }
                is CreateReminderResult.Failure -> Toast.makeText(
                    requireContext(),
                    getString(R.string.reminders_create_failed, result.error ?: ""),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun confirmDelete(reminder: Reminder) {
        // A reminder without an id cannot be deleted, so the tap does nothing.
        val reminderId = reminder.reminderId ?: return
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.reminders_delete_confirm_title)
            .setMessage(reminder.task)
            .setPositiveButton(R.string.reminders_delete_button) { _, _ ->
                deleteReminder(reminderId)
            }
            .setNegativeButton(R.string.reminders_cancel_button, null)
            .show()
    }

    private fun deleteReminder(reminderId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            val deleted = ReminderApi.deleteReminder(requireContext(), reminderId)
            if (_binding == null) return@launch

            if (deleted) {
                Toast.makeText(
                    requireContext(),
                    R.string.reminders_deleted,
                    Toast.LENGTH_SHORT
                ).show()
                // The list is refetched only on success. On failure the current list stays on
                // screen unchanged.
                loadReminders()
            } else {
                Toast.makeText(
                    requireContext(),
                    R.string.reminders_delete_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding makes each coroutine's _binding check stop after the view is gone,
        // and drops references to the old views.
        _binding = null
    }
}
