/*
 * Turns the device's active SIM subscriptions into SimOption entries, each holding a subscription
 * id and a label built from its carrier and number. A missing permission, an unavailable service
 * or an access error yields an empty list.
 */
package ke.co.ulizianowai.lumiapp.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager

import androidx.core.content.ContextCompat

object SimHelper {

    fun getAvailableSims(context: Context): List<SimOption> {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) return emptyList()

        val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
            ?: return emptyList()

        return try {
            @Suppress("MissingPermission")
            sm.activeSubscriptionInfoList?.map { info ->
                SimOption(
                    subscriptionId = info.subscriptionId,
                    label = buildLabel(info)
                )
            } ?: emptyList()
        } catch (_: SecurityException) {
            // A SecurityException while reading subscriptions is handled like a denied permission.
            emptyList()
        }
    }

    @Suppress("MissingPermission")
    private fun buildLabel(info: SubscriptionInfo): String {
        val carrier = info.carrierName?.toString()?.takeIf { it.isNotBlank() } ?: "SIM"
        val number  = info.number?.takeIf { it.isNotBlank() }
        // With no number, the zero-based slot is shown counting from one, so a blank carrier in
        // slot 0 reads "SIM — slot 1".
        return if (number != null) {
            "$carrier ($number)"
        } else {
            "$carrier — slot ${info.simSlotIndex + 1}"
        }
    }
}
