package ke.co.ulizianowai.lumiapp.ussd

/**
 * As a data class, two services with equal name, code and badgeColor compare equal.
 */
data class UssdService(
    val name: String,
    val code: String,
    val badgeColor: String
)
