package ke.co.ulizianowai.lumiapp.sms

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.databinding.ItemConversationBinding

/**
 * RecyclerView adapter for the conversation list.
 */
class ConversationAdapter(
    private val onClick: (ConversationSummary) -> Unit,
    private val onLongPress: (ConversationSummary) -> Unit = {},
    private val onToggleSelect: (ConversationSummary) -> Unit = {}
) : RecyclerView.Adapter<ConversationAdapter.ViewHolder>() {

    private val items = mutableListOf<ConversationSummary>()
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val photoCache = HashMap<String, Bitmap?>()
    private var lumiProfileBitmap: Bitmap? = null
    private var selectionMode = false
    private var selectedAddresses = setOf<String>()

    fun submitList(newItems: List<ConversationSummary>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun setSelectionState(inSelectionMode: Boolean, selected: Set<String>) {
        selectionMode = inSelectionMode
        selectedAddresses = selected
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemConversationBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val b = holder.binding

        b.nameText.text = item.displayName
        b.snippetText.text = item.lastMessage
        b.timeText.text = if (item.timestamp > 0L) timeFormat.format(item.timestamp) else ""

        // Lumi badge visibility
        b.lumiBadge.visibility = if (item.isLumi) View.VISIBLE else View.GONE

        // Verified badge for the Lumi conversation
        b.verifiedBadge.visibility = if (item.isLumi) View.VISIBLE else View.GONE

        // Selection badge (only non-Lumi conversations can be selected)
        val isNonLumi = !item.isLumi
        if (selectionMode && isNonLumi) {
            b.selectionBadge.visibility = View.VISIBLE
            if (item.address in selectedAddresses) {
                b.selectionBadge.setImageResource(R.drawable.ic_selection_checked)
                ImageViewCompat.setImageTintList(b.selectionBadge, null)
            } else {
                b.selectionBadge.setImageResource(R.drawable.ic_selection_unchecked)
                ImageViewCompat.setImageTintList(
                    b.selectionBadge,
                    ColorStateList.valueOf(
                        ContextCompat.getColor(b.root.context, R.color.time_text)
                    )
                )
            }
        } else {
            b.selectionBadge.visibility = View.GONE
        }

        // Click / long-press / selection handling
        b.root.setOnClickListener {
            if (selectionMode && isNonLumi) {
                onToggleSelect(item)
            } else if (!selectionMode) {
                onClick(item)
            }
        }
        b.root.setOnLongClickListener {
            if (isNonLumi) onLongPress(item)
            true
        }

        // ── Unread badge ───────────────────────────────────────────────────
        val hasUnread = item.unreadCount > 0
        b.snippetText.setTypeface(null, if (hasUnread) Typeface.BOLD else Typeface.NORMAL)
        b.snippetText.setTextColor(
            b.root.context.getColor(
                if (hasUnread) R.color.input_text_color else R.color.time_text
            )
        )
        b.timeText.setTypeface(null, if (hasUnread) Typeface.BOLD else Typeface.NORMAL)
        b.timeText.setTextColor(
            b.root.context.getColor(
                if (hasUnread) R.color.lumi_teal else R.color.time_text
            )
        )
        if (hasUnread) {
            b.unreadBadge.visibility = View.VISIBLE
            b.unreadBadge.text = if (item.unreadCount > 99) "99+" else item.unreadCount.toString()
        } else {
            b.unreadBadge.visibility = View.GONE
        }

        // ── Avatar ──────────────────────────────────────────────────────────
        // Lumi official contact: use bundled profile picture
        if (item.isLumi) {
            val bitmap = lumiProfileBitmap ?: run {
                val loaded = BitmapFactory.decodeResource(b.root.resources, R.drawable.lumi_profile)
                lumiProfileBitmap = loaded
                loaded
            }
            val rounded = RoundedBitmapDrawableFactory.create(b.root.resources, bitmap)
            rounded.isCircular = true
            b.avatarImage.setImageDrawable(rounded)
            b.avatarImage.visibility = View.VISIBLE
            b.avatarLetter.visibility = View.GONE
        } else {
            val photoUri = item.photoUri
            val bitmap = photoUri?.let {
                photoCache.getOrPut(it) { ContactsHelper.loadPhoto(b.root.context, it) }
            }
            if (bitmap != null) {
                val rounded = RoundedBitmapDrawableFactory.create(b.root.resources, bitmap)
                rounded.isCircular = true
                b.avatarImage.setImageDrawable(rounded)
                b.avatarImage.visibility = View.VISIBLE
                b.avatarLetter.visibility = View.GONE
            } else {
                b.avatarImage.visibility = View.GONE
                b.avatarLetter.visibility = View.VISIBLE
                b.avatarLetter.text = item.displayName.take(1).uppercase()
            }
        }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(val binding: ItemConversationBinding) : RecyclerView.ViewHolder(binding.root)
}
