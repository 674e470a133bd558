/*
 * Turns the USSD catalogue into one scrolling list with a header row per category and a tappable
 * row per service. The constructor flattens the categories into `rows` once, and every adapter
 * callback reads that same list by position. `getItemViewType` picks the holder kind, and
 * `onBindViewHolder` then casts to it. Tapping a service row passes its `UssdService` to the
 * `onClick` callback given by the caller.
 */
package ke.co.ulizianowai.lumiapp.ussd

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.databinding.ItemUssdHeaderBinding
import ke.co.ulizianowai.lumiapp.databinding.ItemUssdServiceBinding

/**
 * These two values must differ, because `getItemViewType` returns them and `onCreateViewHolder`
 * branches on them to choose a layout.
 */
private const val VIEW_TYPE_HEADER = 0
private const val VIEW_TYPE_SERVICE = 1

class BillsUtilitiesAdapter(
    categories: List<UssdCategory>,
    private val onClick: (UssdService) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each category adds its header and then its services in order, so categories with 3 and 2
     * services give 7 rows. A category with no services still adds a lone header. The list never
     * changes after construction.
     */
    private val rows: List<Row> = buildList {
        categories.forEach { category ->
            add(Row.Header(category.title))
            category.services.forEach { add(Row.Service(it)) }
        }
    }

    override fun getItemViewType(position: Int): Int =
        if (rows[position] is Row.Header) VIEW_TYPE_HEADER else VIEW_TYPE_SERVICE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_HEADER) {
            HeaderViewHolder(ItemUssdHeaderBinding.inflate(inflater, parent, false))
        } else {
            ServiceViewHolder(ItemUssdServiceBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts below are sound only because `getItemViewType` mapped this same position to
        // the matching holder type.
        when (val row = rows[position]) {
            is Row.Header -> (holder as HeaderViewHolder).binding.headerText.text = row.title
            is Row.Service -> {
                val service = row.service
                val b = (holder as ServiceViewHolder).binding
                b.nameText.text = service.name
                b.codeText.text = service.code
                // Initials come from splitting on space, slash and open parenthesis and keeping
                // the first two non-blank pieces. For example, "M-PESA (Safaricom)" gives "MS".
                b.badgeText.text = initialsFor(service.name)
                // `mutate()` gives this badge its own drawable state, so the tint doesn't spread
                // to other badges that share the resource. `parseColor` throws on a malformed
                // string, so `badgeColor` must be a valid hex colour.
                b.badgeText.background.mutate().setTint(Color.parseColor(service.badgeColor))
                // The listener is set again on every bind, so a recycled row always reports the
                // service it now shows.
                b.root.setOnClickListener { onClick(service) }
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    /** First letter of up to two meaningful words, e.g. "Equity Bank" -> "EB". */
    private fun initialsFor(name: String): String =
        name.split(" ", "/", "(")
            .filter { it.isNotBlank() }
            .take(2)
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .joinToString("")
            .ifEmpty { name.take(2).uppercase() }

    private class HeaderViewHolder(val binding: ItemUssdHeaderBinding) : RecyclerView.ViewHolder(binding.root)

    private class ServiceViewHolder(val binding: ItemUssdServiceBinding) : RecyclerView.ViewHolder(binding.root)
}
