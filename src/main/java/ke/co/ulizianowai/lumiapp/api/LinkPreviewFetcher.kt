package ke.co.ulizianowai.lumiapp.api

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches a page and reads its title, og:image and domain for a link preview card.
 */
object LinkPreviewFetcher {
    /**
     * Only the head of a page is needed, so at most this many characters are read.
     */
    private const val MAX_CHARS = 64 * 1024
    private val OG_TITLE = Regex("""<meta[^>]+property=["']og:title["'][^>]+content=["']([^"']*)["']""", RegexOption.IGNORE_CASE)
    private val TITLE = Regex("""<title[^>]*>([^<]*)</title>""", RegexOption.IGNORE_CASE)
    private val OG_IMAGE = Regex("""<meta[^>]+property=["']og:image["'][^>]+content=["']([^"']*)["']""", RegexOption.IGNORE_CASE)

    /**
     * Null when the page can't be fetched or isn't HTML; the title is null when the page has none.
     */
    suspend fun fetch(url: String): LinkPreview? = withContext(Dispatchers.IO) {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            try {
                if (conn.responseCode !in 200..299) return@withContext null
                if (conn.contentType?.contains("html", ignoreCase = true) != true) return@withContext null
                val html = conn.inputStream.bufferedReader().use { reader ->
                    val buffer = CharArray(MAX_CHARS)
                    var total = 0
                    while (total < MAX_CHARS) {
                        val n = reader.read(buffer, total, MAX_CHARS - total)
                        if (n < 0) break
                        total += n
                    }
                    String(buffer, 0, total)
                }
                val title = (OG_TITLE.find(html) ?: TITLE.find(html))?.groupValues?.get(1)?.trim()
                    ?.takeIf { it.isNotEmpty() }
                val image = OG_IMAGE.find(html)?.groupValues?.get(1)?.let { URL(conn.url, it).toString() }
                val domain = Uri.parse(url).host?.removePrefix("www.") ?: return@withContext null
                LinkPreview(url = url, title = title, imageUrl = image, domain = domain)
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }
}
