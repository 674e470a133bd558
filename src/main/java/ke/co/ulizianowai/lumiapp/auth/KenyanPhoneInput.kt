/*
 * Keeps an EditText holding a Kenyan number as digits beginning with 254 after every edit,
 * rewriting the text through normalizeTyped, and converts such input to E.164 form with
 * toE164OrNull. attach seeds the prefix when the field is empty or gains focus while empty. A
 * guard flag stops the watcher from reacting to its own setText.
 */
package ke.co.ulizianowai.lumiapp.auth

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object KenyanPhoneInput {

    private const val PREFIX = "254"

    /**
     * Each call adds another TextWatcher and replaces the focus listener, so it is meant to be
     * called once per field.
     */
    fun attach(editText: EditText) {
        if (editText.text.isNullOrEmpty()) {
            editText.setText(PREFIX)
        }
        editText.setSelection(editText.text?.length ?: 0)

        editText.addTextChangedListener(object : TextWatcher {

            private var editing = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // setText below fires afterTextChanged again; the flag makes that nested call
                // return at once.
                if (editing) return
                editing = true

                val current = s?.toString().orEmpty()
                val normalized = normalizeTyped(current)

                // Rewriting only when the text changed leaves the cursor alone on ordinary edits;
                // a rewrite puts the cursor at the end.
                if (normalized != current) {
                    editText.setText(normalized)
                    editText.setSelection(normalized.length)
                }

                editing = false
            }
        })

        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && editText.text.isNullOrEmpty()) {
                editText.setText(PREFIX)
                editText.setSelection(PREFIX.length)
            }
        }
    }

    /**
     * Example: typing 0712 into an empty field gives digits 0712, no damaged prefix matches, the
     * leading 0 is dropped and 254712 results. Backspacing 254712 to 25712 matches the damaged
     * prefix 25, leaving 712, which again yields 254712.
     */
    private fun normalizeTyped(raw: String): String {
        var digits = raw.filter { it.isDigit() }

        // Enforce prefix; a prefix that lost a digit (backspace, or a deletion inside it) is taken
        // off whole first, so its leftover digits are not kept as typed ones.
        if (!digits.startsWith(PREFIX)) {
            PREFIX.indices.map { PREFIX.removeRange(it, it + 1) }
                .firstOrNull { digits.startsWith(it) }
                ?.let { digits = digits.removePrefix(it) }
            digits = PREFIX + digits.removePrefix("0")
        }

        // Prevent user deleting prefix
        digits = PREFIX + digits.removePrefix(PREFIX)

        // If user manually types 07 → convert to 2547
        if (digits.startsWith("2540")) {
            // For example 2540712 becomes 254712.
            digits = PREFIX + digits.removePrefix("2540")
        }

        // 12 digits is 254 plus a nine-digit national number, so extra digits are dropped from the
        // end.
        if (digits.length > 12) {
            digits = digits.take(12)
        }

        return digits
    }

    /**
     * Accepts 254-prefixed, 0-prefixed or bare national digits, ignoring non-digits, and returns
     * null unless nine national digits starting with 7 or 1 remain; 0712345678 gives
     * +254712345678.
     */
    fun toE164OrNull(rawInput: String): String? {
        val digits = extractNationalDigits(rawInput)

        if (digits.length != 9) return null
        if (digits[0] != '7' && digits[0] != '1') return null

        return "+$PREFIX$digits"
    }

    /**
     * Strips at most one leading prefix, checking 254 before 0; any other input passes through
     * unchanged.
     */
    private fun extractNationalDigits(raw: String): String {
        var digits = raw.filter { it.isDigit() }

        digits = when {
            digits.startsWith(PREFIX) -> digits.removePrefix(PREFIX)
            digits.startsWith("0") -> digits.removePrefix("0")
            else -> digits
        }

        return digits
    }
}
