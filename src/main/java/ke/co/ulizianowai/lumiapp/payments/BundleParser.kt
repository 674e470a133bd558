package ke.co.ulizianowai.lumiapp.payments

import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses an offerings body into [Bundle]s.
 *
 * The body is either a JSON object keyed by bundle id or a JSON array of
 * entries, each with a price (plain number), an optional access_days, and an
 * optional count (response_count for WEB, sms_count for SMS).
 */
object BundleParser {

    /**
     * Parse a raw offerings JSON body.
     *
     * @param body raw JSON text from the offerings endpoint
     * @param kind which bucket every bundle in [body] belongs to
     */
    fun parse(body: String, kind: BundleKind): List<Bundle> =
        parseWithDiagnostics(body, kind).bundles

    /**
     * Same parse plus counts so the caller can distinguish "API returned
     * nothing" from "API returned entries this parser couldn't read".
     */
    fun parseWithDiagnostics(body: String, kind: BundleKind): ParseResult {
        val trimmed = body.trim()
        // A body starting with neither "{" nor "[" gives zero counts, the same as an empty
        // response.
        return when {
            trimmed.startsWith("{") -> {
                val json = JSONObject(trimmed)
                // JSONObject key order is not guaranteed, so sorting by id gives a stable display
                // order.
                val keys = json.keys().asSequence().sorted().toList()
                val bundles = mutableListOf<Bundle>()
                var skipped = 0
                for (key in keys) {
                    val entry = json.optJSONObject(key)
                    if (entry == null) {
                        skipped++
                        continue
                    }
                    bundles += entry.toBundle(key, kind)
                }
                // rawEntryCount includes skipped keys, so bundles.size plus skipped always equals
                // it.
                ParseResult(bundles, rawEntryCount = keys.size, unrecognizedEntryCount = skipped)
            }
            trimmed.startsWith("[") -> {
                val array = JSONArray(trimmed)
                val bundles = mutableListOf<Bundle>()
                var skipped = 0
                for (i in 0 until array.length()) {
                    val entry = array.optJSONObject(i)
                    // Entries without an identifying key are counted as unrecognized.
                    val idFromBody = entry?.firstString("key", "id", "bundle_id", "type", "bundle_type", "code")
                    if (entry == null || idFromBody == null) {
                        skipped++
                        continue
                    }
                    bundles += entry.toBundle(idFromBody, kind)
                }
                ParseResult(bundles, rawEntryCount = array.length(), unrecognizedEntryCount = skipped)
            }
            else -> ParseResult(emptyList(), rawEntryCount = 0, unrecognizedEntryCount = 0)
        }
    }

    private fun JSONObject.toBundle(id: String, kind: BundleKind): Bundle {
        val priceRaw = if (has("price") && !isNull("price")) opt("price") else null
        val priceLabel = formatPriceLikeWeb(priceRaw)

        val accessDays = if (has("access_days") && !isNull("access_days")) optInt("access_days") else null
        // access_days takes precedence over any name field, e.g. access_days 7 gives "1 Week
        // Access".
        val name = if (accessDays != null) {
            "${accessPeriodLabel(accessDays)} Access"
        } else {
            firstString("name", "title", "label") ?: id
        }

        // A non-zero count always replaces any description field from the body.
        val templatedDescription = responseOrSmsCountLabel(kind)
        val description = templatedDescription ?: firstString("description", "subtitle", "details", "summary")

        return Bundle(
            id = id,
            name = name,
            priceLabel = priceLabel,
            description = description,
            kind = kind,
        )
    }

    /**
     * Formats a price as "Ksh. <price>":
     *   missing/null price -> empty label
     *   whole-number price -> shown without a fractional part
     */
    private fun formatPriceLikeWeb(price: Any?): String {
        if (price == null) return ""
        val label = when (price) {
            is Int, is Long -> price.toString()
            is Double -> if (price == floor(price)) price.toLong().toString() else price.toString()
            else -> price.toString()
        }
        return if (label.isBlank()) "" else "Ksh. $label"
    }

    private fun accessPeriodLabel(days: Int): String = when (days) {
        1 -> "24 Hours"
        7 -> "1 Week"
        30 -> "1 Month"
        90 -> "3 Months"
        else -> "$days Day${if (days > 1) "s" else ""}"
    }

    private fun JSONObject.responseOrSmsCountLabel(kind: BundleKind): String? {
        val field = if (kind == BundleKind.WEB) "response_count" else "sms_count"
        if (!has(field) || isNull(field)) return null
        // optInt yields 0 for non-numeric values too, so those and a literal 0 both mean no count.
        val count = optInt(field, 0).takeIf { it != 0 } ?: return null
        return "$count ${if (kind == BundleKind.WEB) "responses" else "SMS"}"
    }

    /** Value of the first present, non-null key, or null if that value is blank. */
    private fun JSONObject.firstString(vararg names: String): String? {
        for (name in names) {
            if (has(name) && !isNull(name)) {
                val value = optString(name)
                // Only the first present key counts; a blank value there returns null without
                // trying later keys.
                return if (value.isNotBlank()) value else null
            }
        }
        return null
    }
}
