/*
 * Snapshot of plan and balances, saved and restored by AppPreferences.
 */
package ke.co.ulizianowai.lumiapp.settings

data class CachedBalance(
    val plan: String,
    val webResponseBalance: Int,
    val bundleBalance: Int,
    val nextPurchase: String?
)
