package ke.co.ulizianowai.lumiapp.sms

/**
 * Parses Lumi's raw response body into the prose text and a list of
 * [SourceLink]s taken from a trailing "Sources" block.
 */
object SourceParser {

    /**
     * Exact match only: a blank line before and a newline after are required.
     */
    private const val SOURCES_MARKER = "\n\n**Sources:**\n"

    // Matches: " - https://example.com"
    private val URL_SUFFIX_RE = Regex("""\s+-\s+(https?://\S+)\s*$""")
    // Matches: "[1] " prefix
    private val LINE_PREFIX_RE = Regex("""^\[\d+]\s+""")

    /**
     * Splits [body] into the prose portion and a list of source links.
     *
     * If the source block is absent, the prose is [body] and the list is empty.
     */
    fun extractSources(body: String): Pair<String, List<SourceLink>> {
        // The first occurrence is used, and everything after it is treated as source lines.
        val idx = body.indexOf(SOURCES_MARKER)
        if (idx < 0) return Pair(body, emptyList())

        val cleanText = body.substring(0, idx)
        val lines = body.substring(idx + SOURCES_MARKER.length)

        val sources = lines.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull { line ->
                val urlMatch = URL_SUFFIX_RE.find(line) ?: return@mapNotNull null
                val url = urlMatch.groupValues[1]
                val withoutUrl = line.substring(0, urlMatch.range.first).trim()
                // Only lines shaped like "[n] title - url" are kept, e.g. "[2] Crop guide - <url>"
                // gives the title "Crop guide". A missing prefix or an empty title drops the line.
                val title = LINE_PREFIX_RE.find(withoutUrl)?.let {
                    withoutUrl.substring(it.range.last + 1).trim()
                }.orEmpty().ifEmpty { return@mapNotNull null }
                SourceLink(title = title, url = url)
            }

        return Pair(cleanText, sources)
    }
}
