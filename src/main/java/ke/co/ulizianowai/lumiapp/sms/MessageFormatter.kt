package ke.co.ulizianowai.lumiapp.sms

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import androidx.core.content.ContextCompat
import ke.co.ulizianowai.lumiapp.R
import java.util.regex.Pattern

object MessageFormatter {

    /**
     * Alternatives are tried from left to right at each position, so a triple-backtick block beats
     * inline code and **x** beats *x*. The groups are: 1 the fenced body, with an optional
     * language word and newline skipped; 2 inline code; 3 and 4 double-asterisk or
     * double-underscore bold; 5 single-asterisk text that neither starts nor ends with whitespace;
     * 6 a URL.
     */
    private val TOKEN_PATTERN = Pattern.compile(
        "```(?:\\w*\\n)?([\\s\\S]+?)```|" +
            "`([^`\\n]+)`|" +
            "\\*\\*(.+?)\\*\\*|" +
            "__(.+?)__|" +
            "\\*([^\\s*](?:[^*]*?[^\\s*])?)\\*|" +
            "((?:https?://|www\\.)[\\w.-]+\\.[a-zA-Z]{2,}(?:[/?#][^\\s]*)?)",
    )

    fun firstUrl(text: String): String? {
        val matcher = URL_ONLY_PATTERN.matcher(text)
        return if (matcher.find()) normalizeUrl(matcher.group()) else null
    }

    fun normalizeUrl(url: String): String =
        if (url.startsWith("http")) url else "https://$url"

    /**
     * Uses the same URL rule as group 6 of TOKEN_PATTERN.
     */
    private val URL_ONLY_PATTERN = Pattern.compile(
        "(?:https?://|www\\.)[\\w.-]+\\.[a-zA-Z]{2,}(?:[/?#][^\\s]*)?",
    )

    fun format(
        context: Context,
        raw: String,
        onLightBackground: Boolean,
    ): CharSequence {
        val builder = SpannableStringBuilder()
        val matcher = TOKEN_PATTERN.matcher(raw)
        var lastEnd = 0

        // Only the captured inner text is appended, so the marker characters such as asterisks and
        // backticks never reach the output.
        while (matcher.find()) {
            if (matcher.start() > lastEnd) {
                builder.append(raw, lastEnd, matcher.start())
            }

            val codeBlock = matcher.group(1)
            val inlineCode = matcher.group(2)
            // Single-asterisk text from group 5 joins the same chain, so it is shown bold as well.
            val bold = matcher.group(3) ?: matcher.group(4) ?: matcher.group(5)
            val url = matcher.group(6)

            when {
                codeBlock != null -> {
                    // Fenced content is trimmed, which drops the newline before the closing fence.
                    appendCode(context, builder, codeBlock.trim(), onLightBackground)
                }
                inlineCode != null -> {
                    appendCode(context, builder, inlineCode, onLightBackground)
                }
                bold != null -> {
                    appendBold(context, builder, bold, onLightBackground)
                }
                url != null -> {
                    appendLink(builder, url)
                }
            }
            lastEnd = matcher.end()
        }

        // The text after the last match is copied unchanged, or the whole string when nothing
        // matched.
        if (lastEnd < raw.length) {
            builder.append(raw, lastEnd, raw.length)
        }

        return builder
    }

    private fun appendBold(
        context: Context,
        builder: SpannableStringBuilder,
        content: String,
        onLightBackground: Boolean,
    ) {
        // The spans cover exactly the appended range, and EXCLUSIVE_EXCLUSIVE stops text appended
        // later at the end from taking them on.
        val start = builder.length
        builder.append(content)
        val colorRes = if (onLightBackground) {
            R.color.markdown_bold_cyan_on_light
        } else {
            R.color.markdown_bold_cyan_on_dark
        }
        builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, colorRes)),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

    private fun appendCode(
        context: Context,
        builder: SpannableStringBuilder,
        content: String,
        onLightBackground: Boolean,
    ) {
        val start = builder.length
        builder.append(content)
        val bgRes = if (onLightBackground) R.color.markdown_code_bg else R.color.markdown_code_bg_on_dark
        builder.setSpan(TypefaceSpan("monospace"), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(
            BackgroundColorSpan(ContextCompat.getColor(context, bgRes)),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

    private fun appendLink(builder: SpannableStringBuilder, url: String) {
        val start = builder.length
        // The visible text shows the URL as typed; only the span's target is normalised.
        builder.append(url)
        builder.setSpan(
            URLSpan(normalizeUrl(url)),
            start,
            builder.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }
}
