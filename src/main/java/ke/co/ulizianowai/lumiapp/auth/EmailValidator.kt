/*
 * Accepts an email only if it is non-blank and matches Android's EMAIL_ADDRESS pattern.
 */
package ke.co.ulizianowai.lumiapp.auth

import android.util.Patterns

object EmailValidator {
    fun isValid(email: String): Boolean =
        email.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
