package ke.co.ulizianowai.lumiapp.payments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.databinding.ItemBundleBinding

/**
 * Renders a list of [Bundle]s as selectable cards. Only one card per adapter
 * instance can be selected at a time.
 *
 * Selection is reported via [onSelect] and reflected by swapping the card
 * background (bg_bundle_card ↔ bg_bundle_card_selected).
 */
class BundleAdapter(
    private val onSelect: (Bundle) -> Unit,
) : RecyclerView.Adapter<BundleAdapter.ViewHolder>() {

    private var bundles: List<Bundle> = emptyList()
    /**
     * Selection is tracked by bundle id rather than by position, so selectedBundle() finds it by
     * lookup.
     */
    private var selectedId: String? = null

    fun submit(newBundles: List<Bundle>) {
        bundles = newBundles
        // The old id may not exist in the new list, so selection resets and selectedBundle()
        // returns null until the next tap.
        selectedId = null
        notifyDataSetChanged()
    }

    /** Return the currently selected bundle in this section, or null. */
    fun selectedBundle(): Bundle? = bundles.firstOrNull { it.id == selectedId }

    inner class ViewHolder(val binding: ItemBundleBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            ItemBundleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bundle = bundles[position]
        holder.binding.bundleName.text = bundle.name
        holder.binding.bundlePrice.text = bundle.priceLabel

        if (!bundle.description.isNullOrBlank()) {
            holder.binding.bundleDescription.visibility = View.VISIBLE
            holder.binding.bundleDescription.text = bundle.description
        } else {
            // Holders are recycled, so the description must be hidden explicitly or a previous
            // bundle's text would still show.
            holder.binding.bundleDescription.visibility = View.GONE
        }

        // Apply selection state via the card background drawable.
        holder.binding.cardRoot.setBackgroundResource(
            if (bundle.id == selectedId) R.drawable.bg_bundle_card_selected
            else R.drawable.bg_bundle_card
        )

        holder.binding.cardRoot.setOnClickListener {
            val previous = selectedId
            selectedId = bundle.id
            // Repaint the previously and newly selected cards.
            val prevIndex = bundles.indexOfFirst { it.id == previous }
            notifyItemChanged(prevIndex)
            notifyItemChanged(position)
            // Fires on every tap, including a tap on the card that is already selected.
            onSelect(bundle)
        }
    }

    override fun getItemCount(): Int = bundles.size
}
