package ke.co.ulizianowai.lumiapp.payments

/**
 * A purchasable bundle as returned by the backend.
 *
 * @param id          backend bundle key
 * @param name        display name, e.g. "24 Hours Access"
 * @param priceLabel  display price, e.g. "Ksh. 50"
 * @param description display body (responses/sms count) if the API provides one
 * @param kind        WEB or SMS — which bundle bucket this belongs to
 */
data class Bundle(
    val id: String,
    val name: String,
    val priceLabel: String,
    val description: String?,
    val kind: BundleKind,
)
