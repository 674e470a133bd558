/*
 * Shows chat session summaries in a RecyclerView and sends taps and long presses back to the
 * caller. The owner pushes rows with submitList and selection state with setSelectionState; each
 * call replaces that state and redraws all rows. onBindViewHolder reads the current selection mode
 * to choose between the active pill and the selection badge, and to decide whether a tap selects a
 * row or opens it.
 */
package ke.co.ulizianowai.lumiapp.chats

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.api.ChatSessionSummary
import ke.co.ulizianowai.lumiapp.databinding.ItemChatSessionBinding

class ChatSessionAdapter(
    private val onClick: (ChatSessionSummary) -> Unit,
    private val onLongPress: (ChatSessionSummary) -> Unit,
    private val onToggleSelect: (ChatSessionSummary) -> Unit
) : RecyclerView.Adapter<ChatSessionAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemChatSessionBinding) : RecyclerView.ViewHolder(binding.root)

    private var items: List<ChatSessionSummary> = emptyList()
    /**
     * Matched against each item's id; it is replaced only through setSelectionState.
     */
    private var selectedIds: Set<String> = emptySet()
    private var selectionMode: Boolean = false

    fun submitList(newItems: List<ChatSessionSummary>) {
        items = newItems
        // No diffing is done, so every visible row is rebound even when only one item changed.
        notifyDataSetChanged()
    }

    fun setSelectionState(inSelectionMode: Boolean, selected: Set<String>) {
        selectionMode = inSelectionMode
        selectedIds = selected
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemChatSessionBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val ctx = holder.itemView.context

        holder.binding.titleText.text = item.title
        // Chooses the singular or plural form from the count: a count of 1 gives "date · 1
        // message", while 0 or 3 give "date · 0 messages" or "date · 3 messages".
        holder.binding.subtitleText.text = if (item.messageCount == 1) {
            "${item.date} · 1 message"
        } else {
            "${item.date} · ${item.messageCount} messages"
        }

        // Active pill (only shown outside selection mode)
        holder.binding.activePill.visibility =
            if (!selectionMode && item.active) View.VISIBLE else View.GONE

        // Selection badge state
        val isSelected = selectedIds.contains(item.id)
        if (selectionMode) {
            holder.binding.selectionBadge.visibility = View.VISIBLE
            // Rows are recycled, so each branch sets both the image and the tint; otherwise a row
            // could keep the tint from its last state.
            if (isSelected) {
                holder.binding.selectionBadge.setImageResource(R.drawable.ic_selection_checked)
                // Clear tint so the vector draws in its native fill colour
                ImageViewCompat.setImageTintList(holder.binding.selectionBadge, null)
            } else {
                holder.binding.selectionBadge.setImageResource(R.drawable.ic_selection_unchecked)
                ImageViewCompat.setImageTintList(
                    holder.binding.selectionBadge,
                    ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.time_text))
                )
            }
        } else {
            // Outside selection mode the badge is hidden whatever isSelected says.
            holder.binding.selectionBadge.visibility = View.GONE
        }

        holder.binding.root.setOnClickListener {
            // selectionMode is read when the tap happens, so the tap follows the current mode.
            if (selectionMode) onToggleSelect(item) else onClick(item)
        }
        holder.binding.root.setOnLongClickListener {
            onLongPress(item)
            // Returning true consumes the long press, so no click is also delivered for the same
            // gesture.
            true
        }
    }

    override fun getItemCount(): Int = items.size
}
