/*
 * Turns raw Markdown into a styled Spanned through a single lazily built Markwon instance that all
 * callers share. render builds it on first use with double-checked locking over a volatile field,
 * and it uses the application context so no shorter-lived context is kept alive. build resolves
 * the colours, sets heading sizes, code and quote styling and spacing, adds link detection, and
 * replaces bold rendering with a bold style plus a colour.
 */
package ke.co.ulizianowai.lumiapp.sms

import android.content.Context
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.linkify.LinkifyPlugin
import ke.co.ulizianowai.lumiapp.R
import org.commonmark.node.StrongEmphasis

/** Full Markdown rendering via Markwon (headings, lists, bold, italic, code, blockquotes). */
object MarkdownRenderer {

    /**
     * Volatile so that a thread reading a non-null value also sees a fully built instance; the
     * field is written only inside the synchronized block.
     */
    @Volatile
    private var instance: Markwon? = null

    fun render(context: Context, raw: String): Spanned {
        val markwon = instance ?: synchronized(this) {
            // The second check inside the lock stops two threads that both saw null from each
            // building an instance.
            instance ?: build(context.applicationContext).also { instance = it }
        }
        return markwon.toMarkdown(raw)
    }

    private fun build(context: Context): Markwon {
        // Colours are resolved once, when the instance is built, and the cached instance keeps
        // them for every later call.
        val boldColor = ContextCompat.getColor(context, R.color.markdown_bold_cyan_on_light)
        val bodyTextColor = ContextCompat.getColor(context, R.color.bubble_received_text)
        val codeBg = ContextCompat.getColor(context, R.color.markdown_code_bg)

        return Markwon.builder(context)
            .usePlugin(LinkifyPlugin.create())
            .usePlugin(object : AbstractMarkwonPlugin() {
                override fun configureTheme(builder: MarkwonTheme.Builder) {
                    builder
                        .headingBreakHeight(0)
                        .headingTextSizeMultipliers(
                            floatArrayOf(1.3f, 1.2f, 1.12f, 1.06f, 1.0f, 1.0f),
                        )
                        .listItemColor(bodyTextColor)
                        .bulletWidth(dp(context, 6))
                        .codeTextColor(bodyTextColor)
                        .codeBackgroundColor(codeBg)
                        .codeBlockTextColor(bodyTextColor)
                        .codeBlockBackgroundColor(codeBg)
                        .codeTypeface(Typeface.MONOSPACE)
                        .codeBlockTypeface(Typeface.MONOSPACE)
                        .blockQuoteColor(boldColor)
                        .blockQuoteWidth(dp(context, 3))
                        .blockMargin(dp(context, 10))
                }

                override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
                    // Strong emphasis gets a bold style plus the same colour used for block
                    // quotes, no matter what background the text is shown on.
                    builder.setFactory(StrongEmphasis::class.java) { _, _ ->
                        arrayOf(
                            StyleSpan(Typeface.BOLD),
                            ForegroundColorSpan(boldColor),
                        )
                    }
                }
            }).build()
    }

    /**
     * Converts dp to pixels and truncates: 6 dp at density 2.75 gives 16.5, stored as 16.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
