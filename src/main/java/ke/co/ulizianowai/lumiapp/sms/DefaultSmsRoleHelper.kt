/*
 * Checks and requests the default SMS role, using RoleManager from Android 10 (API 29) onward and
 * the older Telephony calls below it.
 */
package ke.co.ulizianowai.lumiapp.sms

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony

/**
 * Whether this app holds the default SMS role, and the system intent that asks the user for it.
 */
object DefaultSmsRoleHelper {
    fun isDefaultSmsApp(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_SMS)
        } else {
            // Below Android 10, the role counts as held exactly when the system's default SMS
            // package name equals this app's.
            Telephony.Sms.getDefaultSmsPackage(context) == context.packageName
        }

    fun buildRequestIntent(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getSystemService(RoleManager::class.java).createRequestRoleIntent(RoleManager.ROLE_SMS)
        } else {
            // Opens the system prompt to make this package the default SMS app.
            Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.packageName)
        }
}
