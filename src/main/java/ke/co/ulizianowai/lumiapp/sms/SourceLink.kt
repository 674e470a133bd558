/*
 * A source's title and URL, as SourceParser extracts them from responses.
 */
package ke.co.ulizianowai.lumiapp.sms

data class SourceLink(
    val title: String,
    val url: String,
)
