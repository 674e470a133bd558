package ke.co.ulizianowai.lumiapp.payments

/**
 * Result of parsing a raw offerings body, with enough counts for the caller
 * to explain an empty/partial section to the user.
 */
data class ParseResult(
    val bundles: List<Bundle>,
    /** Raw entries present in the body (keys when a map, entries when a list). */
    val rawEntryCount: Int,
    /** Entries that were not usable bundles (non-object values or entries without an id). */
    val unrecognizedEntryCount: Int,
)
