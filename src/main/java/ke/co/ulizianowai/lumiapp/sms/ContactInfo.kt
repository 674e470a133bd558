/*
 * A contact found for a number: its name, optional photo and contact URI.
 */
package ke.co.ulizianowai.lumiapp.sms

data class ContactInfo(
    val displayName: String,
    val photoUri: String?,
    val lookupUri: String
)
