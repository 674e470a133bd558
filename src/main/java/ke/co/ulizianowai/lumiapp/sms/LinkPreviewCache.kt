package ke.co.ulizianowai.lumiapp.sms

import ke.co.ulizianowai.lumiapp.api.LinkPreview

/**
 * Link previews by URL for the whole process. A null preview is cached too (the fetch failed).
 * claim() lets exactly one caller fetch a URL that is not cached yet.
 */
object LinkPreviewCache {
    private val previews = HashMap<String, LinkPreview?>()
    private val claimed = HashSet<String>()

    @Synchronized
    fun has(url: String): Boolean = previews.containsKey(url)

    @Synchronized
    fun get(url: String): LinkPreview? = previews[url]

    @Synchronized
    fun claim(url: String): Boolean = !previews.containsKey(url) && claimed.add(url)

    @Synchronized
    fun put(url: String, preview: LinkPreview?) {
        previews[url] = preview
    }
}
