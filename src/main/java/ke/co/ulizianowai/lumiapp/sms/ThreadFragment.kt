/*
 * Shows one conversation, either a regular SMS thread or a Lumi thread, and handles composing,
 * sending, editing and per-message actions. onCreate reads the arguments that newInstance packs.
 * onViewCreated then wires the toolbar, the ChatAdapter and the send button. reloadMessages loads
 * the list from SmsRepository, or from the merged Lumi cache followed by a server sync. Sends go
 * through dispatchSend to sendViaSms or sendViaData. A data send that gets HTTP 402 parks its text
 * in pendingRetryText, and the payment result listener resends it. onResume, onPause and
 * onHiddenChanged keep ActiveThreadTracker and the new-message receiver in step with whether the
 * thread is actually on screen.
 */
package ke.co.ulizianowai.lumiapp.sms

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager

import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.account.AccountFragment
import ke.co.ulizianowai.lumiapp.api.ChatSessionApi
import ke.co.ulizianowai.lumiapp.api.FeedbackApi
import ke.co.ulizianowai.lumiapp.api.LumiFeedback
import ke.co.ulizianowai.lumiapp.api.LumiMessageApi
import ke.co.ulizianowai.lumiapp.api.LumiMessageResult
import ke.co.ulizianowai.lumiapp.chats.ChatsFragment
import ke.co.ulizianowai.lumiapp.databinding.FragmentThreadBinding
import ke.co.ulizianowai.lumiapp.payments.PaymentModalFragment
import ke.co.ulizianowai.lumiapp.reminders.RemindersFragment
import ke.co.ulizianowai.lumiapp.settings.AppPreferences
import ke.co.ulizianowai.lumiapp.settings.LumiSendMode
import ke.co.ulizianowai.lumiapp.settings.SimHelper
import ke.co.ulizianowai.lumiapp.settings.SimOption

import kotlinx.coroutines.launch

/**
 * Arguments are copied into fields once in onCreate. Everything view-bound is reached through
 * binding, which is valid only between onCreateView and onDestroyView.
 */
class ThreadFragment : Fragment() {

    private var _binding: FragmentThreadBinding? = null
    /**
     * Throws if read after onDestroyView, so coroutine and dialog callbacks that may outlive the
     * view check _binding for null before touching views.
     */
    private val binding get() = _binding!!
    private lateinit var adapter: ChatAdapter
    private lateinit var address: String
    private lateinit var displayName: String
    private var isLumi: Boolean = false
    private var prefillText: String? = null
    /**
     * Set only when a data send is answered with 402, and read once by the payment result listener
     * registered in onViewCreated.
     */
    private var pendingRetryText: String? = null
    /**
     * Kept next to pendingRetryText so a resend after payment still counts toward the edit cap.
     */
    private var pendingRetryEditCount: Int? = null
    /**
     * Cleared once the target message has been found and scrolled to. Until then every load tries
     * again, so a message that only appears after a server sync can still be reached.
     */
    private var pendingScrollToMessageId: Long? = null
    /**
     * Together with lumiSyncPending, this keeps at most one server sync running and collapses any
     * number of requests made meanwhile into a single follow-up reload.
     */
    private var lumiSyncInFlight = false
    private var lumiSyncPending = false

    // All addresses this thread sends to. A single-element list behaves like a
    // regular one-to-one thread.
    private var recipientAddresses: List<String> = emptyList()

    // State for an in-progress edit of a sent Lumi message.
    private var pendingEdit: PendingEdit? = null

    /**
     * Snapshot taken when an edit starts and consumed by the next send. nextEditCount is the
     * stored count plus one, and the reply fields are null when the edited message has no incoming
     * bubble right after it.
     */
    private data class PendingEdit(
        val originalMessageId: Long,
        val originalTimestamp: Long,
        val replyMessageId: Long?,
        val replyTimestamp: Long?,
        val nextEditCount: Int,
    )

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts only reload the list while
     * the fragment is resumed; reloadMessages itself also skips the work while hidden.
     */
    private val newMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            reloadMessages()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back: address to "Lumi", and displayName to whatever address
        // ended up as.
        address = requireArguments().getString(ARG_ADDRESS) ?: "Lumi"
        displayName = requireArguments().getString(ARG_DISPLAY_NAME) ?: address
        isLumi = requireArguments().getBoolean(ARG_IS_LUMI, false)
        prefillText = requireArguments().getString(ARG_PREFILL_TEXT)
        // An absent or empty list both become a single-element list of address, so
        // recipientAddresses is never empty and sendViaSms can branch purely on its size.
        recipientAddresses = requireArguments().getStringArrayList(ARG_RECIPIENT_ADDRESSES)
            ?.takeIf { it.isNotEmpty() }
            ?: listOf(address)

        // Bundle.getLong returns the given default of -1 when the key is absent, which is mapped
        // to null meaning "no message to scroll to".
        val scrollToId = requireArguments().getLong(ARG_SCROLL_TO_MESSAGE_ID, -1L)
        pendingScrollToMessageId = if (scrollToId != -1L) scrollToId else null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentThreadBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbarTitleText.text = displayName
        binding.toolbarVerifiedBadge.isVisible = isLumi
        // Lumi's fixed avatar only appears in Lumi threads.
        binding.toolbarAvatarCard.isVisible = isLumi
        binding.messageInput.setHint(
            if (isLumi) R.string.lumi_input_hint else R.string.regular_input_hint
        )
        binding.disclaimerText.isVisible = isLumi
        binding.toolbar.setNavigationOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // Set before either menu is inflated so overflow items use the Lumi popup style.
        binding.toolbar.popupTheme = R.style.ThemeOverlay_Lumi_PopupMenu

        // Registered on childFragmentManager because both payment modals are shown there. The
        // retry text is cleared on every result, so cancelling payment discards it and only a
        // completed payment resends.
        childFragmentManager.setFragmentResultListener(PaymentModalFragment.RESULT_KEY, viewLifecycleOwner) { _, bundle ->
            val completed = bundle.getBoolean(PaymentModalFragment.RESULT_COMPLETED)
            val textToRetry = pendingRetryText
            pendingRetryText = null
            if (completed && textToRetry != null) {
                sendViaData(textToRetry, pendingRetryEditCount)
            }
        }

        // Lumi threads get navigation to chats, reminders, account and billing; regular threads
        // get a call action and a tappable toolbar instead.
        if (isLumi) {
            binding.toolbar.inflateMenu(R.menu.menu_lumi_thread)
            binding.toolbar.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.action_chats -> { openChats(); true }
                    R.id.action_reminders -> { openReminders(); true }
                    R.id.action_account -> { openAccount(); true }
                    R.id.action_billing -> { openBilling(); true }
                    else -> false
                }
            }
        } else {
            binding.toolbar.inflateMenu(R.menu.menu_thread)
            // The call action only exists on regular SMS threads.
            binding.toolbar.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.action_call -> {
                        startCall()
                        true
                    }
                    else -> false
                }
            }

            // Tapping the toolbar opens the contact's profile.
            binding.toolbar.setOnClickListener {
                ContactsHelper.openProfile(requireContext(), address)
            }
        }

        // Tied to the view's lifecycleScope; the like and dislike callbacks ignore which message
        // was tapped and rate the whole current Lumi session.
        adapter = ChatAdapter(
            scope = viewLifecycleOwner.lifecycleScope,
            onLongPressMessage = { message, anchor -> showMessageActions(message, anchor) },
            isLumiThread = isLumi,
            onLike = { sendFeedback(LumiFeedback.LIKE) },
            onDislike = { sendFeedback(LumiFeedback.DISLIKE) },
            onCopyMessage = { copyMessageToClipboard(it) },
            onForwardMessage = { shareMessage(it) },
        )
        binding.messageList.layoutManager = LinearLayoutManager(requireContext())
        binding.messageList.adapter = adapter

        // Put any prefilled text in the composer with the cursor at its end.
        prefillText?.takeIf { it.isNotEmpty() }?.let { text ->
            binding.messageInput.setText(text)
            binding.messageInput.setSelection(binding.messageInput.text?.length ?: 0)
        }

        // Loads the list before the composer is wired so the thread shows history right away;
        // setupSimSelector runs again in onResume.
        reloadMessages()
        setupSimSelector()

        binding.editBannerCancel.setOnClickListener { cancelEditingMessage() }

        // Empty or whitespace-only input does nothing. Otherwise the composer is cleared and any
        // pending edit is consumed before deciding how to send.
        binding.sendButton.setOnClickListener {
            val text = binding.messageInput.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) return@setOnClickListener

            binding.messageInput.text?.clear()

            val edit = pendingEdit
            pendingEdit = null
            binding.editBanner.isVisible = false

            // An edit replaces rather than updates: the old bubble and its reply leave the adapter
            // now, and their timestamps are recorded so filterSuperseded hides them on every later
            // load.
            if (edit != null) {
                adapter.removeMessage(edit.originalMessageId)
                edit.replyMessageId?.let { adapter.removeMessage(it) }

                // Mark the replaced message and its reply as superseded so later loads hide them.
                LumiSessionCache.markSuperseded(
                    requireContext(),
                    listOfNotNull(edit.originalTimestamp, edit.replyTimestamp),
                )
            }

            // Non-Lumi threads get a null mode and always take the SMS branch. A Lumi thread set
            // to DATA still falls back to SMS when canOfferDataSend is false, for example while
            // offline.
            val preferredMode = if (isLumi) AppPreferences.getLumiSendMode(requireContext()) else null
            if (preferredMode == LumiSendMode.DATA && canOfferDataSend()) {
                dispatchSend(text, LumiSendMode.DATA, edit?.nextEditCount)
            } else {
                dispatchSend(text, LumiSendMode.SMS, edit?.nextEditCount)
            }
        }
    }

    private fun openChats() {
        // Hides this fragment instead of replacing it, so its state survives; onHiddenChanged
        // handles the visibility change since no resume happens on return.
        parentFragmentManager.beginTransaction()
            .hide(this)
            .add(R.id.fragmentContainer, ChatsFragment())
            .addToBackStack(null)
            .commit()
    }

    /**
     * Added on top without hiding this fragment, which stays resumed and keeps receiving
     * new-message broadcasts underneath.
     */
    private fun openReminders() {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, RemindersFragment())
            .addToBackStack(null)
            .commit()
    }

    private fun openAccount() {
        parentFragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, AccountFragment())
            .addToBackStack(null)
            .commit()
    }

    private fun openBilling() {
        // The standalone modal is not tied to a failed send. Its result still reaches the listener
        // above, but with pendingRetryText null nothing is resent.
        PaymentModalFragment.newStandaloneInstance().show(childFragmentManager, PaymentModalFragment.TAG)
    }

    /**
     * Opens the system dialer pre-filled with this thread's address.
     */
    private fun startCall() {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed. Any failure, such as no dialer app, ends in a toast.
        try {
            val uri = "tel:$address".toUri()
            startActivity(Intent(Intent.ACTION_DIAL, uri))
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Couldn't open the dialer", Toast.LENGTH_SHORT).show()
        }
    }

    // region SIM selection

    /**
     * Shows the SIM selector only when there are two or more SIMs to choose between or the Lumi
     * "send as data" option is available. Called again on resume so changes show up.
     */
    private fun setupSimSelector() {
        // Hidden with one SIM and no data option, since there is nothing to choose. The sims list
        // captured here is reused by the picker and every label update until the next call.
        val sims = SimHelper.getAvailableSims(requireContext())
        val dataOptionAvailable = canOfferDataSend()
        val showSelector = sims.size >= 2 || dataOptionAvailable
        binding.simSelectorButton.isVisible = showSelector
        if (!showSelector) return

        updateSimSelectorLabel(sims)
        binding.simSelectorButton.setOnClickListener { showSimPicker(sims) }
    }

    private fun updateSimSelectorLabel(sims: List<SimOption>) {
        // The view may already be destroyed.
        if (_binding == null) return
        // Data mode is only considered for Lumi threads. The stored preference may be DATA even
        // while the data option is currently unavailable.
        val isDataMode = isLumi &&
            AppPreferences.getLumiSendMode(requireContext()) == LumiSendMode.DATA

        if (isDataMode) {
            // In data mode the button shows only an internet icon, with the text cleared and an
            // accessible description set instead.
            binding.simSelectorButton.text = ""
            binding.simSelectorButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_internet, 0, 0, 0
            )
            binding.simSelectorButton.contentDescription =
                getString(R.string.lumi_send_mode_data)
            return
        }
        // Removes any icon left over from data mode before showing a SIM number.
        binding.simSelectorButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

        val activeId = AppPreferences.getPreferredSubscriptionIdForThread(requireContext(), address)
        // Falls back to the first SIM when the thread has no stored preference or the stored
        // subscription is gone. Example: sims A (subscription 3) and B (subscription 5) with
        // activeId 5 give index 1 and the label "2".
        val active = sims.firstOrNull { it.subscriptionId == activeId } ?: sims.firstOrNull()
        if (active == null) {
            // Reached when the selector is shown only because of the data option and the device
            // reports no SIMs.
            binding.simSelectorButton.text = "?"
            return
        }
        val simNumber = sims.indexOf(active) + 1
        binding.simSelectorButton.text = simNumber.toString()
        binding.simSelectorButton.contentDescription =
            getString(R.string.sim_selector_description, active.label)
    }

    private fun showSimPicker(sims: List<SimOption>) {
        val dataOptionAvailable = canOfferDataSend()
        val dataPrefix = if (dataOptionAvailable) {
            listOf(getString(R.string.lumi_send_mode_picker_option))
        } else {
            emptyList()
        }
        // When available, the data option always sits at index 0, ahead of the SIMs; the index
        // arithmetic below depends on this order.
        val labels = dataPrefix + sims.map { it.label }
        if (labels.isEmpty()) return

        val isDataMode =
            dataOptionAvailable &&
                AppPreferences.getLumiSendMode(requireContext()) == LumiSendMode.DATA
        // Example: data available, sims A and B, stored subscription matches B gives 1 + 1 = 2. An
        // unknown subscription makes indexOfFirst return -1, coerced to 0, which gives 1, the
        // first SIM.
        val checkedIndex = if (isDataMode) {
            0
        } else {
            val activeId =
                AppPreferences.getPreferredSubscriptionIdForThread(requireContext(), address)
            val simIndex = sims.indexOfFirst { it.subscriptionId == activeId }.coerceAtLeast(0)
            simIndex + if (dataOptionAvailable) 1 else 0
        }
        AlertDialog.Builder(requireContext(), R.style.ThemeOverlay_Lumi_AlertDialog)
            .setTitle(getString(R.string.sim_picker_title))
            .setSingleChoiceItems(labels.toTypedArray(), checkedIndex) { dialog, which ->
                if (dataOptionAvailable && which == 0) {
                    AppPreferences.setLumiSendMode(requireContext(), LumiSendMode.DATA)
                } else {
                    val sim = sims[which - if (dataOptionAvailable) 1 else 0]
                    AppPreferences.setPreferredSubscriptionIdForThread(
                        requireContext(),
                        address,
                        sim.subscriptionId
                    )
                    // Picking a SIM in a Lumi thread also switches the send mode back to SMS, so
                    // the choice takes effect on the next send.
                    if (isLumi) AppPreferences.setLumiSendMode(requireContext(), LumiSendMode.SMS)
                }
                // Refreshes the button from the same sims list the dialog was built with.
                updateSimSelectorLabel(sims)
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * "Send as data" only applies to Lumi threads, and only when the device is online and has an
     * account session to send it with.
     */
    private fun canOfferDataSend(): Boolean {
        // The online check uses NetworkStateHolder's cached flag, so the result can change between
        // calls; callers recompute it each time instead of storing it.
        if (!isLumi || !NetworkStateHolder.isOnline) return false
        return hasAccountSession()
    }

    private fun hasAccountSession(): Boolean {
        // Asks the WebView cookie store for cookies on a fixed account URL. Any non-empty cookie
        // string counts as a session; the cookies are not inspected.
        val accountBaseUrl = "https://app.example/login"
        val cookies = CookieManager.getInstance().getCookie(accountBaseUrl).orEmpty()
        return cookies.isNotEmpty()
    }

    /** Sends the text over data or SMS depending on [mode]. */
    private fun dispatchSend(text: String, mode: LumiSendMode, editCount: Int? = null) {
        // Any mode other than DATA, including SMS, goes out as a text message.
        when (mode) {
            LumiSendMode.DATA -> sendViaData(text, editCount)
            else -> sendViaSms(text, editCount)
        }
    }

    /** Delivers a chat-composer message over SMS. */
    private fun sendViaSms(text: String, editCount: Int? = null) {
        // Several recipients go through SmsSender.sendToMany.
        val sent = if (recipientAddresses.size > 1) {
            SmsSender.sendToMany(requireContext(), recipientAddresses, text) { allSucceeded ->
                if (!allSucceeded && isAdded) {
                    requireActivity().runOnUiThread {
                        Toast.makeText(
                            requireContext(),
                            "Message failed to send to one or more recipients",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
        } else {
            SmsSender.send(requireContext(), address, text, isLumi) { success ->
                if (!success && isAdded) {
                    requireActivity().runOnUiThread {
                        Toast.makeText(requireContext(), "Message failed to send", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // The edit count is keyed by the sent message's timestamp, the same key
        // showLumiMessageActions reads back when deciding whether Edit is offered.
        if (editCount != null) {
            LumiSessionCache.setEditCount(requireContext(), sent.timestamp, editCount)
        }
        // The returned message is appended locally without a reload; the stored copy appears on
        // the next reloadMessages.
        adapter.append(sent)
        binding.messageList.scrollToPosition(adapter.itemCount - 1)
    }

    /**
     * Sends a Lumi message over data, showing a local echo (negative id) right away and reloading
     * the thread once the reply arrives. On failure the echo is removed and either the payment
     * modal opens (402) or the message falls back to SMS.
     */
    private fun sendViaData(text: String, editCount: Int? = null) {
        // The echo's id is the negated send time, so it cannot collide with the positive ids of
        // stored SMS rows and is counted as local by the edit rule.
        val now = System.currentTimeMillis()
        val optimisticEcho = ChatMessage(
            id = -now,
            body = text,
            isOutgoing = true,
            timestamp = now,
        )
        adapter.append(optimisticEcho)
        binding.messageList.scrollToPosition(adapter.itemCount - 1)

        val locationText = if (AppPreferences.isLocationSharingEnabled(requireContext())) {
            AppPreferences.getLocationText(requireContext())
        } else {
            ""
        }

        // Read before the request so a title is requested only for the first message of a new
        // session; the flag is cleared only after a successful reply.
        val shouldGenerateChatTitle = LumiSessionCache.isPendingNewSession(requireContext())

        adapter.setTypingIndicatorVisible(true)
        // Runs in the view's lifecycleScope, so the request is cancelled if the view is destroyed
        // before it returns.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = LumiMessageApi.sendMessage(
                context = requireContext(),
                text = text,
                clientLocation = locationText,
                generateTitle = shouldGenerateChatTitle,
            )
            // The view may have been destroyed while waiting; nothing after this line is safe
            // without it.
            if (_binding == null) return@launch
            adapter.setTypingIndicatorVisible(false)

            when (result) {
                is LumiMessageResult.Success -> {
                    val replyTimestamp = System.currentTimeMillis()
                    val (cleanedReply, sources) = SourceParser.extractSources(result.reply)
                    // Ids are scaled and tagged so the echo and its reply differ even within one
                    // millisecond. Example: now = 5 gives echo id -5 and cached outgoing id -5001;
                    // a reply at 7 gets id -7002.
                    val outgoing = ChatMessage(
                        id = -(now * 1000 + 1),
                        body = text,
                        isOutgoing = true,
                        timestamp = now,
                    )
                    val incoming = ChatMessage(
                        id = -(replyTimestamp * 1000 + 2),
                        body = cleanedReply,
                        isOutgoing = false,
                        timestamp = replyTimestamp,
                        sources = sources,
                    )
                    // Appends both messages to the cached remote list; the reload at the end of
                    // this branch replaces the echo with these cached copies.
                    LumiSessionCache.setRemoteMessages(
                        requireContext(),
                        LumiSessionCache.getRemoteMessages(requireContext())
                            .plus(outgoing)
                            .plus(incoming),
                    )
                    // Carry the edit count forward so the edit cap still applies.
                    if (editCount != null) {
                        // The key is outgoing.timestamp, the echo's. When a sync replaces the
                        // cached list, LumiSessionCache moves the count to the server's copy.
                        LumiSessionCache.setEditCount(requireContext(), outgoing.timestamp, editCount)
                    }
                    result.conversationId?.let { LumiSessionCache.setSessionId(requireContext(), it) }
                    Log.d(
                        "LumiTitleDebug",
                        "generateTitle=$shouldGenerateChatTitle conversationId=${result.conversationId} chatTitle=${result.chatTitle}",
                    )
                    // Renaming runs in LumiBackgroundScope with the application context so it is
                    // not cancelled when this view goes away, and it holds no reference to the
                    // fragment.
                    if (result.conversationId != null && result.chatTitle != null) {
                        val appContext = requireContext().applicationContext
                        LumiBackgroundScope.launch {
                            val renamed = ChatSessionApi.renameSession(
                                appContext,
                                result.conversationId,
                                result.chatTitle,
                            )
                            Log.d(
                                "LumiTitleDebug",
                                "renameSession(conversationId=${result.conversationId}, title=\"${result.chatTitle}\") -> $renamed",
                            )
                        }
                    }
                    if (shouldGenerateChatTitle) {
                        LumiSessionCache.setPendingNewSession(requireContext(), false)
                    }
                    // Rebuilds the list from the merged cache and starts a server sync, which
                    // replaces the echo bubble.
                    reloadMessages()
                }
                is LumiMessageResult.Failure -> {
                    // The echo is removed on every failure, whether the message is then queued for
                    // payment or resent by SMS.
                    adapter.removeMessage(optimisticEcho.id)
                    if (result.httpCode == 402) {
                        // Keep the text, and its edit count, so it can be resent once payment
                        // completes.
                        pendingRetryText = text
                        pendingRetryEditCount = editCount
                        PaymentModalFragment.newInstance(result.renewsAt, result.hadPaidBundle)
                            .show(childFragmentManager, PaymentModalFragment.TAG)
                    } else {
                        // The server's reply text is preferred over the client-side error when
                        // both exist; a generic message is used when neither does.
                        val reason = result.reply ?: result.error
                        val fallbackMessage = if (reason != null) {
                            getString(R.string.lumi_data_send_failed_fallback, reason)
                        } else {
                            getString(R.string.lumi_data_send_failed_fallback_generic)
                        }
                        Toast.makeText(requireContext(), fallbackMessage, Toast.LENGTH_LONG).show()
                        // Falls back to SMS with the same edit count, so the fallback message
                        // keeps the edit history.
                        sendViaSms(text, editCount)
                    }
                }
            }
        }
    }

    // endregion

    // region Message actions & feedback

    /** Lumi messages get their own menu; regular messages get Copy, Forward and Delete. */
    private fun showMessageActions(message: ChatMessage, anchor: View) {
        // Lumi threads use their own menu; regular threads offer delete, which Lumi messages never
        // get.
        if (isLumi) {
            showLumiMessageActions(message, anchor)
            return
        }
        val themedContext = ContextThemeWrapper(requireContext(), R.style.ThemeOverlay_Lumi_PopupMenu)
        val popup = PopupMenu(themedContext, anchor)
        popup.menuInflater.inflate(R.menu.menu_message_actions, popup.menu)

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_copy -> { copyMessageToClipboard(message); true }
                R.id.action_forward -> { showForwardPicker(message); true }
                R.id.action_delete -> { attemptDeleteMessage(message); true }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Long-press on a Lumi message: Copy, Share and Edit. "Edit" only applies to the thread's last
     * sent message while it still has a local (negative) id, and only if it hasn't hit the edit cap.
     */
    private fun showLumiMessageActions(message: ChatMessage, anchor: View) {
        val themedContext = ContextThemeWrapper(requireContext(), R.style.ThemeOverlay_Lumi_PopupMenu)
        val popup = PopupMenu(themedContext, anchor)
        popup.menuInflater.inflate(R.menu.menu_lumi_message_actions, popup.menu)

        val isUserMessage = message.isOutgoing
        // Only the newest outgoing bubble, still holding a negative local id, with fewer than
        // MAX_MESSAGE_EDITS edits qualifies. Example: a stored count of 1 shows Edit, while 2
        // hides it.
        val isLastSentMessage = isUserMessage && message.id == adapter.lastOutgoingMessageId()
        val isLocalMessage = message.id < 0
        val editCount = LumiSessionCache.getEditCount(requireContext(), message.timestamp)
        val canEdit = isLastSentMessage && isLocalMessage && editCount < MAX_MESSAGE_EDITS
        popup.menu.findItem(R.id.action_edit).isVisible = canEdit
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_copy -> { copyMessageToClipboard(message); true }
                R.id.action_share -> { shareMessage(message); true }
                R.id.action_edit -> { beginEditingMessage(message, editCount); true }
                else -> false
            }
        }
        popup.show()
    }

    private fun beginEditingMessage(message: ChatMessage, currentEditCount: Int) {
        // Only an incoming bubble directly after the edited message is treated as its reply; a
        // following outgoing bubble is left alone.
        val replyBubble = adapter.messageImmediatelyAfter(message.id)
            ?.takeIf { !it.isOutgoing }
        pendingEdit = PendingEdit(
            originalMessageId = message.id,
            originalTimestamp = message.timestamp,
            replyMessageId = replyBubble?.id,
            replyTimestamp = replyBubble?.timestamp,
            nextEditCount = currentEditCount + 1,
        )

        // Loads the old text into the composer with the cursor at its end; the actual replacement
        // happens only when send is pressed.
        binding.messageInput.setText(message.body)
        binding.messageInput.setSelection(binding.messageInput.text?.length ?: 0)
        binding.editBanner.isVisible = true
        binding.messageInput.requestFocus()
    }

    private fun cancelEditingMessage() {
        // Drops the edit state and clears the composer; the original bubbles were never removed,
        // so nothing needs restoring.
        pendingEdit = null
        binding.editBanner.isVisible = false
        binding.messageInput.text?.clear()
    }

    private fun attemptDeleteMessage(message: ChatMessage) {
        // Android only lets the default SMS app delete from the system message store, so the
        // attempt stops here with an explanation otherwise.
        if (!DefaultSmsRoleHelper.isDefaultSmsApp(requireContext())) {
            Toast.makeText(
                requireContext(),
                getString(R.string.message_delete_requires_default_app),
                Toast.LENGTH_LONG,
            ).show()
            return
        }

        // A successful delete reloads the list instead of removing the bubble locally, so the view
        // matches the repository.
        val deleted = SmsRepository.deleteMessage(requireContext(), message.id)
        if (deleted) {
            Toast.makeText(requireContext(), getString(R.string.message_deleted), Toast.LENGTH_SHORT).show()
            reloadMessages()
        } else {
            Toast.makeText(
                requireContext(),
                getString(R.string.message_delete_failed),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun copyMessageToClipboard(message: ChatMessage) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label "message" is only metadata; the pasted text is the message body.
        clipboard.setPrimaryClip(ClipData.newPlainText("message", message.body))
        Toast.makeText(requireContext(), getString(R.string.message_copied), Toast.LENGTH_SHORT).show()
    }

    /** A failure only shows a short toast. */
    private fun sendFeedback(feedback: LumiFeedback) {
        // Without a stored session id there is nothing to attach feedback to, so the tap is
        // silently ignored.
        val conversationId = LumiSessionCache.getSessionId(requireContext()) ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val success = FeedbackApi.sendFeedback(requireContext(), conversationId, feedback)
            if (!success && isAdded) {
                Toast.makeText(requireContext(), getString(R.string.lumi_feedback_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun shareMessage(message: ChatMessage) {
        // Plain-text ACTION_SEND is wrapped in a chooser so the user picks the target app every
        // time.
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message.body)
        }
        try {
            startActivity(
                Intent.createChooser(sendIntent, getString(R.string.share_message_chooser_title),
                ),
            )
        } catch (e: Exception) {
            Toast.makeText(requireContext(), getString(R.string.share_message_failed), Toast.LENGTH_SHORT).show()
        }
    }

    // endregion

    private fun showForwardPicker(message: ChatMessage) {
        // Forwarding opens NewMessageFragment prefilled with the body, on top of this thread, for
        // the user to pick recipients.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragmentContainer, NewMessageFragment.newInstance(message.body))
            .addToBackStack(null)
            .commit()
    }

    private fun reloadMessages() {
        // Hidden behind Chats, the thread leaves new messages unread; showing it again reloads it.
        if (isHidden) return
        try {
            // Every recipient's thread is marked read, so a group thread clears unread state for
            // each address.
            recipientAddresses.forEach { SmsRepository.markThreadAsRead(requireContext(), it) }

            val messages = if (isLumi) {
                // Lumi threads merge local and cached remote messages, then drop anything
                // superseded by an edit; regular threads read the stored SMS for the address.
                filterSuperseded(LumiSync.mergedMessages(requireContext(), address))
            } else {
                SmsRepository.getMessagesForAddress(requireContext(), address)
            }
            adapter.submitList(messages)
            // Scrolls only after submitList so positionForMessageId can find the target in the new
            // list.
            scrollToRelevantPosition(messages)

            if (isLumi) {
                // Each reload of a Lumi thread asks for a sync; syncLumiFromServer either starts
                // one or queues a follow-up reload.
                syncLumiFromServer()
            }
        } catch (e: Exception) {
            // Any exception while loading is shown to the user, with the exception's type and
            // message, instead of crashing the fragment.
            if (isAdded) {
                Toast.makeText(
                    requireContext(),
                    "Couldn't load messages: ${e.javaClass.simpleName}: ${e.message}",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun filterSuperseded(messages: List<ChatMessage>): List<ChatMessage> {
        // Superseded timestamps come from edits; matching is by timestamp alone, so any message
        // sharing such a timestamp is hidden too.
        val superseded = LumiSessionCache.getSupersededTimestamps(requireContext())
        if (superseded.isEmpty()) return messages
        return messages.filter { it.timestamp !in superseded }
    }

    /**
     * Scrolls to the requested message if one was requested and is present, otherwise to the
     * latest message at the bottom.
     */
    private fun scrollToRelevantPosition(messages: List<ChatMessage>) {
        val targetId = pendingScrollToMessageId
        val position = targetId?.let { adapter.positionForMessageId(it) }

        // A found target wins and is cleared after highlighting. When it is missing or was never
        // set, a non-empty list scrolls to the last row.
        if (targetId != null && position != null) {
            binding.messageList.scrollToPosition(position)
            adapter.highlightMessage(targetId)
            pendingScrollToMessageId = null
        } else if (messages.isNotEmpty()) {
            binding.messageList.scrollToPosition(adapter.itemCount - 1)
        }
    }

    /**
     * Syncs this Lumi thread with the server and shows the result. A request arriving while a sync
     * is running is queued, and a reload runs as soon as the current sync finishes.
     */
    private fun syncLumiFromServer() {
        // Later requests only raise the pending flag while a sync runs, so several broadcasts
        // during one sync lead to a single follow-up reload.
        if (lumiSyncInFlight) {
            lumiSyncPending = true
            return
        }
        lumiSyncInFlight = true
        lumiSyncPending = false
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val synced = LumiSync.syncFromServer(requireContext(), address)
                // Cleared before acting on the result so the follow-up reloadMessages can start a
                // fresh sync rather than queue behind this one.
                lumiSyncInFlight = false

                // When another request arrived meanwhile, this result is skipped in favour of a
                // full reload, which reads the cache again and syncs once more.
                if (lumiSyncPending) {
                    reloadMessages()
                } else if (synced != null && _binding != null) {
                    val filteredSynced = filterSuperseded(synced)
                    adapter.submitList(filteredSynced)
                    scrollToRelevantPosition(filteredSynced)
                }
            } catch (e: Exception) {
                // Cleared on failure too, or every later sync request would only queue forever.
                lumiSyncInFlight = false
                if (isAdded) {
                    Toast.makeText(
                        requireContext(),
                        "Couldn't render synced messages: ${e.javaClass.simpleName}: ${e.message}",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set while visible and cleared in onPause, or while Chats hides this thread.
        if (!isHidden) ActiveThreadTracker.visibleAddress = address
        // Receiver and tracker are set here and undone in onPause, so they match the resumed
        // period exactly.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            newMessageReceiver,
            IntentFilter(SmsReceiver.ACTION_NEW_MESSAGE),
        )
        // Reloads on every resume so messages that arrived while the fragment was paused appear.
        reloadMessages()
        // Re-evaluate in case a SIM was added/removed, or the Lumi data option became available
        // since this thread was last open.
        setupSimSelector()
    }

    override fun onPause() {
        super.onPause()
        // Cleared unconditionally, even when onHiddenChanged had already cleared it.
        ActiveThreadTracker.visibleAddress = null
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(newMessageReceiver)
    }

    /**
     * openChats hides this fragment instead of removing it, and showing it again does not call
     * onResume. While hidden it is not the visible thread; shown again, it reloads so messages
     * that arrived meanwhile appear.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Counts as visible only when shown and resumed. Being shown while paused leaves the
        // tracker empty, and onResume sets it later.
        ActiveThreadTracker.visibleAddress = if (!hidden && isResumed) address else null
        // The binding check skips the reload when visibility changes after the view has been
        // destroyed.
        if (!hidden && _binding != null) {
            reloadMessages()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Taking the adapter off recycles the rows, so a typing row still shown stops animating.
        binding.messageList.adapter = null
        // Released after the adapter is detached; later async callbacks see null and return early.
        _binding = null
    }

    companion object {
        /**
         * The edit check requires count < 2, so a message can be edited with counts 0 and 1, at
         * most twice in total.
         */
        private const val MAX_MESSAGE_EDITS = 2

        private const val ARG_ADDRESS = "address"
        private const val ARG_DISPLAY_NAME = "displayName"
        private const val ARG_IS_LUMI = "isLumi"
        private const val ARG_PREFILL_TEXT = "prefillText"
        private const val ARG_SCROLL_TO_MESSAGE_ID = "scrollToMessageId"
        private const val ARG_RECIPIENT_ADDRESSES = "recipientAddresses"

        /**
         * Builds the argument bundle that onCreate reads. Null optional values are left out, so
         * onCreate sees them as absent, and the recipient list is copied into an ArrayList because
         * Bundle stores that type.
         */
        fun newInstance(
            address: String,
            displayName: String,
            isLumi: Boolean,
            prefillText: String? = null,
            scrollToMessageId: Long? = null,
            recipientAddresses: List<String> = listOf(address),
        ): ThreadFragment {
            return ThreadFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ADDRESS, address)
                    putString(ARG_DISPLAY_NAME, displayName)
                    putBoolean(ARG_IS_LUMI, isLumi)
                    if (prefillText != null) putString(ARG_PREFILL_TEXT, prefillText)
                    if (scrollToMessageId != null) putLong(ARG_SCROLL_TO_MESSAGE_ID, scrollToMessageId)
                    putStringArrayList(ARG_RECIPIENT_ADDRESSES, ArrayList(recipientAddresses))
                }
            }
        }
    }
}
