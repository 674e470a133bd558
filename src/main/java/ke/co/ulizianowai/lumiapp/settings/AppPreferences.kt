/*
 * Persists the user's profile, location, SIM choices, cached balance, account flags, send mode and
 * blocked addresses in one private SharedPreferences file. Each accessor resolves that file
 * through the application context, so callers may pass any Context. Setters write with apply(),
 * which saves to disk asynchronously, while later reads in the same process see the new value at
 * once. Getters substitute defaults for absent keys, so the only nulls handed back are the send
 * mode and the next-purchase field.
 */
package ke.co.ulizianowai.lumiapp.settings

import android.content.Context
import android.content.SharedPreferences

object AppPreferences {
    private const val PREFS_NAME                  = "lumi_prefs"
    private const val KEY_USER_NAME               = "user_name"
    private const val KEY_LOCATION_TEXT           = "location_text"
    private const val KEY_PREFERRED_SUBSCRIPTION_ID = "preferred_subscription_id"
    /**
     * Per-thread SIM keys are this prefix followed by the thread address, giving one stored entry
     * per address.
     */
    private const val KEY_THREAD_SUBSCRIPTION_PREFIX = "thread_subscription_id_"
    /**
     * Sentinel for no chosen SIM. It is returned when a key is absent and is compared against to
     * detect that a thread has no override.
     */
    private const val NO_PREFERRED_SIM            = -1

    private const val KEY_CACHED_PLAN             = "cached_plan"
    private const val KEY_CACHED_WEB_BALANCE      = "cached_web_balance"
    private const val KEY_CACHED_BUNDLE_BALANCE   = "cached_bundle_balance"
    private const val KEY_CACHED_NEXT_PURCHASE    = "cached_next_purchase"
    private const val KEY_USER_EMAIL              = "user_email"
    private const val KEY_SHARE_LOCATION          = "share_location"
    private const val KEY_LUMI_ACCOUNT_CREATED = "lumi_account_created"
    private const val KEY_QUICK_ACCOUNT_PHONE  = "quick_account_phone"
    private const val KEY_LUMI_SEND_MODE = "lumi_send_mode"
    private const val KEY_BLOCKED_ADDRESSES = "blocked_addresses"
    /**
     * Going through applicationContext gives every caller the same file whichever Context it
     * passes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A missing name reads as an empty string; the elvis covers the platform's nullable return
     * type.
     */
    fun getUserName(context: Context): String =
        prefs(context).getString(KEY_USER_NAME, "") ?: ""

    fun setUserName(context: Context, name: String) {
        prefs(context).edit().putString(KEY_USER_NAME, name).apply()
    }

    fun getUserEmail(context: Context): String =
        prefs(context).getString(KEY_USER_EMAIL, "") ?: ""

    fun setUserEmail(context: Context, email: String) {
        prefs(context).edit().putString(KEY_USER_EMAIL, email).apply()
    }

    fun getLocationText(context: Context): String =
        prefs(context).getString(KEY_LOCATION_TEXT, "") ?: ""

    fun setLocationText(context: Context, location: String) {
        prefs(context).edit().putString(KEY_LOCATION_TEXT, location).apply()
    }

    /**
     * Sharing counts as on until it is explicitly stored as false.
     */
    fun isLocationSharingEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SHARE_LOCATION, true)

    fun setLocationSharingEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SHARE_LOCATION, enabled).apply()
    }

    /**
     * Absent values fall back to plan "free", zero for both balances and null for next purchase,
     * so a fresh install yields CachedBalance("free", 0, 0, null).
     */
    fun getCachedBalance(context: Context): CachedBalance =
        prefs(context).let { p ->
            CachedBalance(
                plan              = p.getString(KEY_CACHED_PLAN, "free") ?: "free",
                webResponseBalance = p.getInt(KEY_CACHED_WEB_BALANCE, 0),
                bundleBalance     = p.getInt(KEY_CACHED_BUNDLE_BALANCE, 0),
                nextPurchase      = p.getString(KEY_CACHED_NEXT_PURCHASE, null)
            )
        }

    /**
     * All four fields go through one editor and are applied together. A null nextPurchase removes
     * that key, and it then reads back as null.
     */
    fun setCachedBalance(context: Context, balance: CachedBalance) {
        prefs(context).edit()
            .putString(KEY_CACHED_PLAN, balance.plan)
            .putInt(KEY_CACHED_WEB_BALANCE, balance.webResponseBalance)
            .putInt(KEY_CACHED_BUNDLE_BALANCE, balance.bundleBalance)
            .putString(KEY_CACHED_NEXT_PURCHASE, balance.nextPurchase)
            .apply()
    }

    fun getPreferredSubscriptionId(context: Context): Int =
        prefs(context).getInt(KEY_PREFERRED_SUBSCRIPTION_ID, NO_PREFERRED_SIM)

    fun setPreferredSubscriptionId(context: Context, subscriptionId: Int) {
        prefs(context).edit().putInt(KEY_PREFERRED_SUBSCRIPTION_ID, subscriptionId).apply()
    }

    /** Falls back to the global preferred SIM when the thread has none of its own. */
    fun getPreferredSubscriptionIdForThread(context: Context, address: String): Int {
        // Example: with nothing stored for the address, the lookup yields -1 and the global choice
        // (say 3) is returned. A stored 2 returns 2.
        val threadSubscriptionId = prefs(context).getInt(KEY_THREAD_SUBSCRIPTION_PREFIX + address, NO_PREFERRED_SIM)
        return if (threadSubscriptionId == NO_PREFERRED_SIM) getPreferredSubscriptionId(context) else threadSubscriptionId
    }

    fun setPreferredSubscriptionIdForThread(context: Context, address: String, subscriptionId: Int) {
        // Storing -1 here makes the thread fall back to the global choice again.
        prefs(context).edit().putInt(KEY_THREAD_SUBSCRIPTION_PREFIX + address, subscriptionId).apply()
    }

    fun isLumiAccountCreated(context: Context): Boolean =
        prefs(context).getBoolean(KEY_LUMI_ACCOUNT_CREATED, false)

    fun setLumiAccountCreated(context: Context, created: Boolean) {
        prefs(context).edit().putBoolean(KEY_LUMI_ACCOUNT_CREATED, created).apply()
    }

    fun getQuickAccountPhone(context: Context): String =
        prefs(context).getString(KEY_QUICK_ACCOUNT_PHONE, "") ?: ""

    fun setQuickAccountPhone(context: Context, phone: String) {
        prefs(context).edit().putString(KEY_QUICK_ACCOUNT_PHONE, phone).apply()
    }
    fun getLumiSendMode(context: Context): LumiSendMode? {
        // An absent key returns null before any parsing.
        val stored = prefs(context).getString(KEY_LUMI_SEND_MODE, null) ?: return null
        // A stored string matching no constant also reads as null instead of throwing.
        return try { LumiSendMode.valueOf(stored) } catch (e: IllegalArgumentException) { null }
    }

    fun setLumiSendMode(context: Context, mode: LumiSendMode) {
        // The mode is stored by constant name, which valueOf above parses back.
        prefs(context).edit().putString(KEY_LUMI_SEND_MODE, mode.name).apply()
    }
    /**
     * The returned set must not be mutated, so the writers below copy it before changing it.
     */
    fun getBlockedAddresses(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_BLOCKED_ADDRESSES, emptySet()) ?: emptySet()

    /**
     * The whole set is read on every call.
     */
    fun isBlocked(context: Context, address: String): Boolean =
        getBlockedAddresses(context).contains(address)

    fun blockAddresses(context: Context, addresses: Collection<String>) {
        // Duplicates in the input are absorbed by the set. An empty collection just rewrites the
        // current contents.
        val current = getBlockedAddresses(context).toMutableSet()
        current.addAll(addresses)
        prefs(context).edit().putStringSet(KEY_BLOCKED_ADDRESSES, current).apply()
    }

    fun unblockAddress(context: Context, address: String) {
        val current = getBlockedAddresses(context).toMutableSet()
        // Removing an address that is absent leaves the set unchanged, but it is still written
        // back.
        current.remove(address)
        prefs(context).edit().putStringSet(KEY_BLOCKED_ADDRESSES, current).apply()
    }
}
