package ke.co.ulizianowai.lumiapp.ussd

/** A titled group of related USSD services (e.g. "Mobile Banking & Micro-Loans"). */
data class UssdCategory(
    val title: String,
    val services: List<UssdService>,
)
