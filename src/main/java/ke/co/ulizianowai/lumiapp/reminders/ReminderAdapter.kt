/*
 * Shows reminders as RecyclerView rows, each with the task text, an optional message, a priority
 * pill tinted by level, a time label and a delete button that can be hidden. Callers hand over the
 * whole list through submit, which also decides whether delete buttons may appear. Tapping a
 * visible delete button passes that row's reminder to the onDelete callback. Times are parsed from
 * ISO-like strings and shown in the form "MMM d, HH:mm".
 */
package ke.co.ulizianowai.lumiapp.reminders

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.api.Reminder
import ke.co.ulizianowai.lumiapp.databinding.ItemReminderBinding

class ReminderAdapter(
    private val onDelete: (Reminder) -> Unit,
) : RecyclerView.Adapter<ReminderAdapter.ViewHolder>() {

    /**
     * Replaced only by submit and never changed in place, so positions stay valid between
     * notifications.
     */
    private var items: List<Reminder> = emptyList()
    private var showDelete = false

    /**
     * Swaps in the new list and rebinds every row with no diffing, so each call redraws the full
     * list.
     */
    fun submit(newItems: List<Reminder>, showDeleteButton: Boolean) {
        items = newItems
        showDelete = showDeleteButton
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemReminderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val reminder = items[position]
        val ctx = holder.itemView.context
        holder.binding.taskText.text = reminder.task
        if (!reminder.message.isNullOrBlank()) {
            holder.binding.messageText.visibility = View.VISIBLE
            holder.binding.messageText.text = reminder.message
        } else {
            holder.binding.messageText.visibility = View.GONE
        }

        holder.binding.priorityPill.text = reminder.priority
        holder.binding.priorityPill.backgroundTintList =
            ColorStateList.valueOf(ctx.getColor(priorityColor(reminder.priority)))

        // Uses the delivery time when there is one and otherwise the scheduled trigger time.
        val timeLabel = formatTime(reminder.deliveredAt ?: reminder.triggerTime)
        // With both parts present this gives "label · recurrence"; with neither, the text is
        // cleared so a recycled row shows no stale time.
        holder.binding.timeText.text = when {
            timeLabel != null && reminder.recurrence != null -> "$timeLabel · ${reminder.recurrence}"
            timeLabel != null -> timeLabel
            reminder.recurrence != null -> reminder.recurrence
            else -> ""
        }

        // A reminder without a reminderId gets no delete button even when deletion is allowed.
        val canDelete = showDelete && reminder.reminderId != null
        holder.binding.deleteButton.visibility = if (canDelete) View.VISIBLE else View.GONE
        if (canDelete) {
            holder.binding.deleteButton.setOnClickListener { onDelete(reminder) }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Upper-casing with Locale.ROOT lets "high" match "HIGH" whatever the device language; any
     * unknown or empty priority gets the medium colour.
     */
    private fun priorityColor(priority: String): Int = when (priority.uppercase(Locale.ROOT)) {
        "CRITICAL" -> R.color.priority_critical
        "HIGH" -> R.color.priority_high
        "LOW" -> R.color.priority_low
        else -> R.color.priority_medium
    }

    // Falls back to the raw string when none of the known formats parse it.
    private fun formatTime(iso: String?): String? {
        if (iso.isNullOrBlank()) return null
        // Fractional seconds and a trailing Z are stripped, so "…T08:30:00.5Z" becomes
        // "…T08:30:00". A time that had the Z is read as UTC, any other in the device's time
        // zone.
        val cleaned = iso.substringBefore(".").removeSuffix("Z")
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
        )
        // Patterns are tried in order; a parse failure throws, and the catch moves on to the next
        // pattern.
        for (fmt in formats) {
            try {
                val parser = SimpleDateFormat(fmt, Locale.US).apply {
                    if (iso.endsWith("Z")) timeZone = TimeZone.getTimeZone("UTC")
                }
                val date = parser.parse(cleaned) ?: continue
                val out = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
                return out.format(date)
            } catch (_: Exception) {
                continue
            }
        }
        return iso
    }

    /**
     * Inner so it can reach the adapter; it keeps the binding so onBindViewHolder can set views
     * directly.
     */
    inner class ViewHolder(val binding: ItemReminderBinding) : RecyclerView.ViewHolder(binding.root)
}
