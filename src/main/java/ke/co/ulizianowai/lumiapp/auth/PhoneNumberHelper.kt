package ke.co.ulizianowai.lumiapp.auth

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * Tries to read the device's own phone number via [TelephonyManager.getLine1Number].
 *
 * Returns null (without ever throwing) whenever the number can't be determined, for any
 * reason — missing permission, no SIM, carrier doesn't provide it, or any exception.
 */
object PhoneNumberHelper {

    fun tryGetDeviceNumber(context: Context): String? {
        val hasPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
        // Without the permission this returns null directly instead of relying on the catch.
        if (!hasPermission) return null
        return try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // A blank or whitespace-only number is treated the same as an unavailable one.
            telephonyManager?.line1Number?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            // Any failure yields null, so callers never see an exception from this method.
            null
        }
    }

    /**
     * Compares just the significant (last-9, digits-only) portion of two phone numbers,
     * so formatting differences ("+254-7 00", "0700", "+254700") don't cause a spurious miss.
     * Returns null when the device number itself couldn't be determined (i.e. no comparison
     * is possible), rather than true/false.
     */
    fun matchesDeviceNumber(context: Context, entered: String): Boolean? {
        val device = tryGetDeviceNumber(context) ?: return null
        // Example: "+254 700 123 456" and "0700123456" both reduce to "700123456" and match.
        return significantDigits(entered) == significantDigits(device)
    }

    /**
     * A number with fewer than 9 digits is compared using all of its digits.
     */
    private fun significantDigits(number: String) =
        number.filter { it.isDigit() }.takeLast(9)
}
