/*
 * Backs a chat screen's RecyclerView with a flat row list of date headers, sent and received
 * message bubbles, and an optional trailing typing indicator, all built from `ChatMessage` lists.
 * `submitList` rebuilds the rows, while `append`, `removeMessage` and `setTypingIndicatorVisible`
 * patch them in place with fine-grained notifications. Binding formats bodies, collapses long sent
 * text, shows source chips and like/copy actions, and fetches link previews and thumbnails on the
 * given scope. Rows, the highlighted id and the expanded ids are shared state. Async work writes
 * back to a view only if its tag still matches, because views are recycled.
 */
package ke.co.ulizianowai.lumiapp.sms

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.api.LinkPreview
import ke.co.ulizianowai.lumiapp.api.LinkPreviewFetcher
import ke.co.ulizianowai.lumiapp.databinding.ItemChatDateHeaderBinding
import ke.co.ulizianowai.lumiapp.databinding.ItemMessageReceivedBinding
import ke.co.ulizianowai.lumiapp.databinding.ItemMessageSentBinding
import ke.co.ulizianowai.lumiapp.databinding.ItemTypingIndicatorBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatAdapter(
    private val scope: CoroutineScope,
    private val onLongPressMessage: (ChatMessage, android.view.View) -> Unit = { _, _ -> },
    private val isLumiThread: Boolean = false,
    private val onLike: (ChatMessage) -> Unit = { },
    private val onDislike: (ChatMessage) -> Unit = { },
    private val onCopyMessage: (ChatMessage) -> Unit = { },
    private val onForwardMessage: (ChatMessage) -> Unit = { },
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_SENT = 1
        private const val TYPE_RECEIVED = 2
        private const val TYPE_DATE_HEADER = 3
        private const val TYPE_TYPING = 4
        private const val HIGHLIGHT_DURATION_MS = 1600L
        private const val COLLAPSED_SENT_TEXT_MAX_LINES = 5
        private const val MAX_CHIP_LABEL_LENGTH = 40
        /**
         * Cap on a thumbnail download in bytes, checked against both the declared content length
         * and the bytes actually read.
         */
        private const val MAX_THUMBNAIL_BYTES = 2097152
    }

    // Adapter positions map one-to-one onto this list, so every change to it must be paired with
    // the matching notify call.
    private val rows = mutableListOf<ChatRow>()
    // At most one message is highlighted at a time; it is cleared automatically after
    // `HIGHLIGHT_DURATION_MS`.
    private var highlightedMessageId: Long? = null
    private var typingIndicatorVisible = false
    // One shared formatter for bubble times, used only from binding on the main thread.
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Returns an adapter position, counting headers and the typing row, so it can be passed
    // straight to scroll calls; null when the id is absent.
    fun positionForMessageId(messageId: Long): Int? {
        val index = rows.indexOfFirst { it is ChatRow.MessageRow && it.message.id == messageId }
        return if (index >= 0) index else null
    }

    fun lastOutgoingMessageId(): Long? =
        rows.filterIsInstance<ChatRow.MessageRow>().lastOrNull { it.message.isOutgoing }?.message?.id

    // Walks message rows only, so headers and the typing indicator are skipped; returns null for
    // an unknown id or for the last message.
    fun messageImmediatelyAfter(messageId: Long): ChatMessage? {
        val messageRows = rows.filterIsInstance<ChatRow.MessageRow>()
        val index = messageRows.indexOfFirst { it.message.id == messageId }
        if (index == -1 || index == messageRows.lastIndex) return null
        return messageRows[index + 1].message
    }

    // Ids of sent messages the user expanded past the collapsed line limit, kept so the state
    // survives view recycling; messages with id 0 are never recorded.
    private val expandedMessageIds = mutableSetOf<Long>()

    // Rebinds every row so the matching bubble picks up the highlight background in
    // `onBindViewHolder`.
    fun highlightMessage(messageId: Long) {
        highlightedMessageId = messageId
        notifyDataSetChanged()
    }

    private fun clearHighlight() {
        highlightedMessageId = null
        notifyDataSetChanged()
    }

    // Applies the collapsed or expanded look and installs a toggle listener; each click re-enters
    // with the flipped state, so the listener always matches what is shown.
    private fun applyTruncatableSentTextState(
        messageText: TextView,
        fadeOverlay: android.view.View,
        showMoreLink: TextView,
        message: ChatMessage,
        adapter: ChatAdapter,
        shouldExpand: Boolean,
    ) {
        if (shouldExpand) {
            messageText.maxLines = Int.MAX_VALUE
            messageText.ellipsize = null
            fadeOverlay.visibility = android.view.View.GONE
            showMoreLink.setText(R.string.show_less)
        } else {
            messageText.maxLines = COLLAPSED_SENT_TEXT_MAX_LINES
            messageText.ellipsize = android.text.TextUtils.TruncateAt.END
            // Width is 0 before the first layout; in that case the overlay keeps its current
            // layout width.
            if (messageText.width > 0) {
                val lp = fadeOverlay.layoutParams
                lp.width = messageText.width
                fadeOverlay.layoutParams = lp
            }
            fadeOverlay.visibility = android.view.View.VISIBLE
            showMoreLink.setText(R.string.show_more)
        }
        // The link stays visible in both states, because reaching this point means the text
        // exceeded the line limit.
        showMoreLink.visibility = android.view.View.VISIBLE
        showMoreLink.setOnClickListener {
            val nowExpanded = !shouldExpand
            if (message.id != 0L) {
                if (nowExpanded) expandedMessageIds.add(message.id) else expandedMessageIds.remove(message.id)
            }
            applyTruncatableSentTextState(messageText, fadeOverlay, showMoreLink, message, adapter, nowExpanded)
        }
    }

    // Every call first clears the toggle and fade left over from the message this recycled view
    // showed before.
    private fun bindTruncatableSentText(
        messageText: TextView,
        fadeOverlay: android.view.View,
        showMoreLink: TextView,
        message: ChatMessage,
    ) {
        showMoreLink.setOnClickListener(null)
        showMoreLink.visibility = android.view.View.GONE
        fadeOverlay.visibility = android.view.View.GONE
        // The tag ties the pending post to this message; a rebind for another message, expanded
        // or not, overwrites it, and the check below then drops the stale callback.
        messageText.tag = message.id

        // Already-expanded messages go straight to the expanded state without measuring.
        if (message.id != 0L && expandedMessageIds.contains(message.id)) {
            applyTruncatableSentTextState(messageText, fadeOverlay, showMoreLink, message, this, shouldExpand = true)
            return
        }

        // Lines are uncapped first so `lineCount` measures the full text; only after layout is it
        // known whether collapsing is needed.
        messageText.maxLines = Int.MAX_VALUE
        messageText.ellipsize = null
        messageText.post {
            // The view may have been recycled for another message before layout finished
            if (messageText.tag != message.id) return@post
            // For example, 7 measured lines exceed 5, so the text is collapsed with a fade and
            // "show more"; 5 or fewer leave it fully shown with no link.
            if (messageText.lineCount > COLLAPSED_SENT_TEXT_MAX_LINES) {
                applyTruncatableSentTextState(messageText, fadeOverlay, showMoreLink, message, this, shouldExpand = false)
            }
        }
    }

    // Rebuilds all rows; a header is inserted whenever a message's day label differs from the
    // previous message's, so labels "Today", "Today", "Yesterday", "Today" produce four headers
    // interleaved as in the input.
    fun submitList(newMessages: List<ChatMessage>) {
        rows.clear()
        // Clearing rows also drops any typing row, so the flag is reset to match.
        typingIndicatorVisible = false
        var lastDateLabel: String? = null
        newMessages.forEach { sms ->
            val dateLabel = dateLabelFor(sms.timestamp)
            if (dateLabel != lastDateLabel) {
                rows.add(ChatRow.DateHeader(dateLabel))
                lastDateLabel = dateLabel
            }
            rows.add(ChatRow.MessageRow(sms))
        }
        notifyDataSetChanged()
    }

    fun append(message: ChatMessage) {
        // The typing row is taken out before inserting and put back afterwards, so the new message
        // lands above it and the indicator stays last.
        val wasTyping = typingIndicatorVisible
        if (wasTyping) setTypingIndicatorVisible(false)

        val newDateLabel = dateLabelFor(message.timestamp)
        // Compares with the last message's label, not the last row, so a message on the same day
        // as the previous one gets no new header.
        val lastMessageDateLabel = rows.filterIsInstance<ChatRow.MessageRow>()
            .lastOrNull()
            ?.let { dateLabelFor(it.message.timestamp) }
        val previousLastMessageRow = lastMessageRowIndex()
        val insertStart = rows.size
        if (lastMessageDateLabel != newDateLabel) {
            rows.add(ChatRow.DateHeader(newDateLabel))
        }
        rows.add(ChatRow.MessageRow(message))
        // Inserts one or two rows, the optional header plus the message, in a single range
        // notification.
        notifyItemRangeInserted(insertStart, rows.size - insertStart)
        // The former newest message is rebound, so it drops the actions only the newest row shows.
        if (previousLastMessageRow != -1) notifyItemChanged(previousLastMessageRow)

        if (wasTyping) setTypingIndicatorVisible(true)
    }

    fun setTypingIndicatorVisible(visible: Boolean) {
        // Repeated calls with the same value are no-ops, so the typing row is never duplicated.
        if (typingIndicatorVisible == visible) return
        typingIndicatorVisible = visible
        if (visible) {
            rows.add(ChatRow.TypingIndicator)
            notifyItemInserted(rows.size - 1)
        } else {
            val idx = rows.indexOfFirst { it is ChatRow.TypingIndicator }
            if (idx != -1) {
                rows.removeAt(idx)
                notifyItemRemoved(idx)
            }
        }
    }

    // Only the final row is checked afterwards: a date header left there with no message after it
    // is removed too.
    fun removeMessage(id: Long) {
        val idx = rows.indexOfFirst { it is ChatRow.MessageRow && it.message.id == id }
        if (idx == -1) return
        rows.removeAt(idx)
        notifyItemRemoved(idx)
        val lastIdx = rows.size - 1
        if (lastIdx >= 0 && rows[lastIdx] is ChatRow.DateHeader) {
            rows.removeAt(lastIdx)
            notifyItemRemoved(lastIdx)
        }
        // The message that is newest again is rebound, so it shows the newest row's actions.
        lastMessageRowIndex().takeIf { it != -1 }?.let { notifyItemChanged(it) }
    }

    // Labels are computed against the current instant. Same calendar day gives "Today", the
    // previous day "Yesterday", less than six 24-hour days back gives the weekday name, the same
    // year gives month and day, and anything older adds the year. Four days ago gives a weekday;
    // ten days ago in the same year gives month and day.
    private fun dateLabelFor(timestamp: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = timestamp }
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        return when {
            isSameDay(cal, today) -> "Today"
            isSameDay(cal, yesterday) -> "Yesterday"
            (today.timeInMillis - cal.timeInMillis) < 6 * 86_400_000L ->
                SimpleDateFormat("EEEE", Locale.getDefault()).format(cal.time)
            cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) ->
                SimpleDateFormat("MMMM d", Locale.getDefault()).format(cal.time)
            else ->
                SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(cal.time)
        }
    }

    // Year plus day-of-year identifies a calendar day in the default time zone.
    private fun isSameDay(a: Calendar, b: Calendar): Boolean =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
        a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    // A message's direction alone picks the sent or received layout.
    override fun getItemViewType(position: Int): Int = when (val row = rows[position]) {
        is ChatRow.DateHeader -> TYPE_DATE_HEADER
        is ChatRow.MessageRow -> if (row.message.isOutgoing) TYPE_SENT else TYPE_RECEIVED
        is ChatRow.TypingIndicator -> TYPE_TYPING
    }

    override fun getItemCount(): Int = rows.size

    // A typing row taken out of use stops its endless animators, which would otherwise run on and
    // hold its views.
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? TypingViewHolder)?.stopAnimating()
    }

    // Used to show the action row only on the newest message; -1 when there are no messages.
    private fun lastMessageRowIndex(): Int =
        rows.indexOfLast { it is ChatRow.MessageRow }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_SENT -> SentViewHolder(ItemMessageSentBinding.inflate(inflater, parent, false))
            TYPE_RECEIVED -> ReceivedViewHolder(ItemMessageReceivedBinding.inflate(inflater, parent, false))
            TYPE_TYPING -> TypingViewHolder(ItemTypingIndicatorBinding.inflate(inflater, parent, false))
            else -> DateHeaderViewHolder(ItemChatDateHeaderBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is ChatRow.DateHeader -> {
                (holder as DateHeaderViewHolder).binding.dateHeaderText.text = row.label
            }
            is ChatRow.TypingIndicator -> {
                (holder as TypingViewHolder).startAnimating()
            }
            is ChatRow.MessageRow -> {
                val message = row.message
                val timeText = timeFormat.format(message.timestamp)
                // Messages with id 0 are never highlighted, even if `highlightedMessageId` is 0.
                val isHighlighted = message.id != 0L && message.id == highlightedMessageId
                when (holder) {
                    is SentViewHolder -> {
                        holder.binding.messageText.text = MessageFormatter.format(
                            holder.itemView.context,
                            message.body,
                            onLightBackground = false
                        )
                        // Needed so link spans produced by the formatter respond to taps.
                        holder.binding.messageText.movementMethod = LinkMovementMethod.getInstance()
                        holder.binding.messageTime.text = timeText
                        // Always set to either state, so a recycled bubble never keeps a stale
                        // failed label.
                        holder.binding.failedLabel.visibility =
                            if (message.isFailed) ViewGroup.VISIBLE else ViewGroup.GONE
                        // Returning true consumes the long press, so link handling does not also
                        // react to it.
                        holder.binding.messageText.setOnLongClickListener {
                            onLongPressMessage(message, it)
                            true
                        }
                        bindTruncatableSentText(holder.binding.messageText, holder.binding.messageTextFade, holder.binding.showMoreLink, message)
                        bindLinkPreview(
                            message,
                            holder.binding.linkPreview.root,
                            holder.binding.linkPreview.linkPreviewThumb,
                            holder.binding.linkPreview.linkPreviewTitle,
                            holder.binding.linkPreview.linkPreviewDomain,
                        )
                        holder.itemView.applyHighlight(isHighlighted)
                    }
                    is ReceivedViewHolder -> {
                        // Lumi threads render replies as Markdown; other threads use the same
                        // formatter as sent messages, flagged as received.
                        holder.binding.messageText.text = if (isLumiThread) {
                            MarkdownRenderer.render(
                                holder.itemView.context,
                                message.body
                            )
                        } else {
                            MessageFormatter.format(
                                holder.itemView.context,
                                message.body,
                                onLightBackground = true
                            )
                        }
                        holder.binding.messageText.movementMethod = LinkMovementMethod.getInstance()
                        holder.binding.messageTime.text = timeText
                        holder.binding.messageText.setOnLongClickListener {
                            onLongPressMessage(message, it)
                            true
                        }
                        bindLinkPreview(
                            message,
                            holder.binding.linkPreview.root,
                            holder.binding.linkPreview.linkPreviewThumb,
                            holder.binding.linkPreview.linkPreviewTitle,
                            holder.binding.linkPreview.linkPreviewDomain,
                        )
                        holder.itemView.applyHighlight(isHighlighted)
                        // Source chips appear only on received bubbles.
                        bindSourceChips(holder.binding, message.sources)

                        // With a Lumi thread, only the newest message row shows like, dislike,
                        // copy and forward; older rows hide them, and their stale listeners are
                        // never reachable while hidden.
                        val showActions = isLumiThread && position == lastMessageRowIndex()
                        holder.binding.messageActions.visibility =
                            if (showActions) android.view.View.VISIBLE else android.view.View.GONE
                        if (showActions) {
                            holder.binding.actionLike.setOnClickListener { onLike(message) }
                            holder.binding.actionDislike.setOnClickListener { onDislike(message) }
                            holder.binding.actionCopy.setOnClickListener { onCopyMessage(message) }
                            holder.binding.actionForward.setOnClickListener { onForwardMessage(message) }
                        }
                    }
                }
            }
        }
    }

    // Chips are rebuilt on every bind because a recycled view still holds the previous message's
    // chips.
    private fun bindSourceChips(binding: ItemMessageReceivedBinding, sources: List<SourceLink>) {
        if (sources.isEmpty()) {
            binding.sourcesScrollView.visibility = android.view.View.GONE
            return
        }
        binding.sourcesScrollView.visibility = android.view.View.VISIBLE
        binding.sourcesChipGroup.removeAllViews()
        val ctx = binding.root.context
        val bgColor = ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.source_chip_bg))
        val textColor = ContextCompat.getColor(ctx, R.color.source_chip_text)
        sources.forEach { source ->
            val chip = Chip(ctx).apply {
                val label = source.title.take(MAX_CHIP_LABEL_LENGTH)
                // A 45-character title shows its first 40 characters plus "…"; titles of 40
                // characters or fewer show unchanged, while the content description always carries
                // the full title.
                text = if (source.title.length > MAX_CHIP_LABEL_LENGTH) "$label…" else label
                contentDescription = ctx.getString(R.string.source_chip_content_description, source.title)
                textSize = 11f
                isClickable = true
                isCheckable = false
                chipBackgroundColor = bgColor
                setTextColor(textColor)
                setEnsureMinTouchTargetSize(false)
                setOnClickListener {
                    // Failures to open the link, such as no handling app, are ignored.
                    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.url))) } catch (_: Exception) {}
                }
            }
            binding.sourcesChipGroup.addView(chip)
        }
    }

    private fun bindLinkPreview(
        message: ChatMessage,
        card: android.view.View,
        thumb: android.widget.ImageView,
        titleView: android.widget.TextView,
        domainView: android.widget.TextView,
    ) {
        // Only the first URL found in the body is previewed.
        val url = MessageFormatter.firstUrl(message.body)
        if (url == null) {
            // Clearing the tag makes any in-flight fetch or thumbnail for this card discard its
            // result.
            card.tag = null
            card.visibility = android.view.View.GONE
            return
        }
        // The tag records which URL this card currently shows; async callbacks compare against it
        // before touching the views.
        card.tag = url
        when {
            LinkPreviewCache.has(url) -> applyPreview(card, thumb, titleView, domainView, url, LinkPreviewCache.get(url))
            else -> {
                card.visibility = android.view.View.GONE
                // Only a caller for which `claim` returns true launches a fetch; other bindings of
                // the same URL stay hidden until the result is cached and a later bind reads it.
                if (LinkPreviewCache.claim(url)) {
                    scope.launch {
                        val preview = LinkPreviewFetcher.fetch(url)
                        // The result is cached even when null, and `applyPreview` hides the card
                        // for a null preview.
                        LinkPreviewCache.put(url, preview)
                        // The card may have been rebound to another message while the fetch ran.
                        if (card.tag == url) {
                            applyPreview(card, thumb, titleView, domainView, url, preview)
                        }
                    }
                }
            }
        }
    }

    private fun applyPreview(
        card: android.view.View,
        thumb: android.widget.ImageView,
        titleView: android.widget.TextView,
        domainView: android.widget.TextView,
        url: String,
        preview: LinkPreview?,
    ) {
        // A null preview means nothing to show, so the card stays hidden.
        if (preview == null) {
            card.visibility = android.view.View.GONE
            return
        }
        card.visibility = android.view.View.VISIBLE
        // Title falls back to the domain when the page gave none.
        titleView.text = preview.title ?: preview.domain
        domainView.text = preview.domain

        // The padded link icon is reset first so a recycled card never shows the previous
        // preview's image while the new one loads.
        thumb.scaleType = android.widget.ImageView.ScaleType.CENTER
        val pad = dp(thumb, 12)
        thumb.setPadding(pad, pad, pad, pad)
        thumb.setImageResource(R.drawable.ic_link)

        // Thumbnails are downloaded again on each bind; only preview data goes through the cache.
        if (preview.imageUrl != null) {
            scope.launch {
                val bitmap = loadThumbnail(preview.imageUrl)
                // The tag check drops images that arrive after the card was rebound to another
                // URL.
                if (bitmap != null && card.tag == url) {
                    thumb.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                    thumb.setPadding(0, 0, 0, 0)
                    thumb.setImageBitmap(bitmap)
                }
            }
        }
        card.setOnClickListener {
            try {
                card.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(preview.url)))
            } catch (_: Exception) {}
        }
    }

    // Converts dp to pixels, truncating; 12 dp at density 2.0 gives 24 px, and 12 dp at 1.5 gives
    // 18 px.
    private fun dp(view: android.view.View, value: Int): Int =
        (value * view.resources.displayMetrics.density).toInt()

    // Runs the network read on the IO dispatcher; any failure, non-200 status or oversize body
    // yields null rather than an exception.
    private suspend fun loadThumbnail(imageUrl: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val connection = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6000
                readTimeout = 6000
                instanceFollowRedirects = true
            }
            if (connection.responseCode != 200) {
                connection.disconnect()
                return@withContext null
            }
            // Content length is -1 when the server does not declare it, which passes this check;
            // the read then stops just past the cap, and the size check after it covers that case.
            if (connection.contentLength > MAX_THUMBNAIL_BYTES) {
                connection.disconnect()
                return@withContext null
            }
            val bytes = connection.inputStream.use { input ->
                java.io.ByteArrayOutputStream().also { out ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (out.size() <= MAX_THUMBNAIL_BYTES) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                    }
                }.toByteArray()
            }
            connection.disconnect()
            if (bytes.size > MAX_THUMBNAIL_BYTES) return@withContext null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                // Sample size 2 decodes at half width and half height, a quarter of the pixels.
                inSampleSize = 2
            })
        } catch (_: Exception) {
            null
        }
    }

    // A highlighted bubble reverts after `HIGHLIGHT_DURATION_MS`: `clearHighlight` nulls the id
    // and rebinds everything, and the rebind takes the else branch.
    private fun android.view.View.applyHighlight(isHighlighted: Boolean) {
        if (isHighlighted) {
            setBackgroundColor(resources.getColor(R.color.message_highlight_bg, null))
            postDelayed({
                clearHighlight()
            }, HIGHLIGHT_DURATION_MS)
        } else {
            // Color 0 is fully transparent, so recycled views lose any earlier highlight.
            setBackgroundColor(0)
        }
    }

    class SentViewHolder(val binding: ItemMessageSentBinding) : RecyclerView.ViewHolder(binding.root)
    class ReceivedViewHolder(val binding: ItemMessageReceivedBinding) : RecyclerView.ViewHolder(binding.root)
    class DateHeaderViewHolder(val binding: ItemChatDateHeaderBinding) : RecyclerView.ViewHolder(binding.root)
    class TypingViewHolder(val binding: ItemTypingIndicatorBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Held so a rebind can cancel the running animators before starting new ones instead of
         * stacking them on the same dots.
         */
        private var animators: List<android.animation.ObjectAnimator>? = null

        fun stopAnimating() {
            animators?.forEach { it.cancel() }
            animators = null
        }

        fun startAnimating() {
            stopAnimating()
            val dots = listOf(binding.typingDot1, binding.typingDot2, binding.typingDot3)
            // Each dot bounces 5 px up and back over 600 ms, repeating forever; start delays of 0,
            // 150 and 300 ms stagger the dots into a wave.
            animators = dots.mapIndexed { index, dot ->
                val anim = android.animation.ObjectAnimator.ofFloat(dot, "translationY", 0f, -5f, 0f).apply {
                    duration = 600
                    startDelay = index * 150L
                    repeatCount = android.animation.ValueAnimator.INFINITE
                }
                anim.start()
                anim
            }
        }
    }
}
