/*
 * Data for a link preview; the title and image URL may be absent.
 */
package ke.co.ulizianowai.lumiapp.api

data class LinkPreview(
    val url: String,
    val title: String?,
    val imageUrl: String?,
    val domain: String,
)
