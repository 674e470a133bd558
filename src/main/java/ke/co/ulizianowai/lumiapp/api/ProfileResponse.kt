/*
 * Holds one parsed profile, with nextPurchase null when the server gives no date.
 */
package ke.co.ulizianowai.lumiapp.api

data class ProfileResponse(
    val name: String,
    val email: String,
    val phone: String,
    val plan: String,
    val webResponseBalance: Int,
    val bundleBalance: Int,
    val nextPurchase: String?,
    val location: String,
    val locationShared: Boolean,
)
