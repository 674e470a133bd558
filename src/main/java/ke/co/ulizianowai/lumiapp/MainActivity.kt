/*
 * Hosts every screen in a single fragment container. On creation it asks for SMS, phone, contacts
 * and, on Android 13 and later, notification permissions; once those are settled it starts the
 * connectivity monitor and offers the default-SMS-app prompt. Incoming intents open reminders,
 * feed sign-in callbacks to a login screen, or open a ThreadFragment for an address. Opening the
 * Lumi chat without an account pushes a sign-in screen and sets pendingLumiOpenOnAuth;
 * onAuthenticated later pops the sign-in screens and opens the Lumi thread. While the activity is
 * resumed, a coroutine polls for reminders.
 */
package ke.co.ulizianowai.lumiapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import ke.co.ulizianowai.lumiapp.api.ReminderApi
import ke.co.ulizianowai.lumiapp.auth.AuthApi
import ke.co.ulizianowai.lumiapp.auth.LoginFragment
import ke.co.ulizianowai.lumiapp.auth.LumiAccountGate
import ke.co.ulizianowai.lumiapp.auth.QuickAccountFragment
import ke.co.ulizianowai.lumiapp.connectivity.ConnectivityMonitor
import ke.co.ulizianowai.lumiapp.databinding.ActivityMainBinding
import ke.co.ulizianowai.lumiapp.reminders.ReminderNotifier
import ke.co.ulizianowai.lumiapp.reminders.RemindersFragment
import ke.co.ulizianowai.lumiapp.sms.ConversationListFragment
import ke.co.ulizianowai.lumiapp.sms.DefaultSmsRoleHelper
import ke.co.ulizianowai.lumiapp.sms.NetworkStateHolder
import ke.co.ulizianowai.lumiapp.sms.SmsRepository
import ke.co.ulizianowai.lumiapp.sms.ThreadFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_OPEN_THREAD_ADDRESS = "open_thread_address"
        private const val SIGN_IN_BACK_STACK = "sign_in"
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var connectivityMonitor: ConnectivityMonitor
    /**
     * Set only by openLumiChatOrPromptForAccount. onAuthenticated opens the Lumi thread once and
     * then clears it, so any other completed sign-in only pops the sign-in screens.
     */
    private var pendingLumiOpenOnAuth = false

    /**
     * Created on first access, which only happens in the fresh-start branch of onCreate.
     */
    private val conversationListFragment by lazy { ConversationListFragment() }

    /**
     * POST_NOTIFICATIONS is added only from API 33 (TIRAMISU), where posting notifications became
     * a runtime permission.
     */
    private val requiredPermissions = buildList {
        add(Manifest.permission.SEND_SMS)
        add(Manifest.permission.RECEIVE_SMS)
        add(Manifest.permission.READ_SMS)
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_CONTACTS)
        add(Manifest.permission.CALL_PHONE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }.toTypedArray()

    /**
     * The result map is ignored. The monitor starts and the SMS-role prompt shows even if the user
     * refused some or all permissions.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            connectivityMonitor.start()
            maybePromptDefaultSmsRole()
        }

    /**
     * The result is ignored. Whether the role was granted is read again through
     * DefaultSmsRoleHelper.isDefaultSmsApp the next time maybePromptDefaultSmsRole runs.
     */
    private val defaultSmsRoleLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Each online or offline change is written into the shared NetworkStateHolder.isOnline, so
        // readers need no reference to this activity.
        connectivityMonitor = ConnectivityMonitor(this) { online ->
            NetworkStateHolder.isOnline = online
        }

        // Exactly one branch runs, so start() and the prompt run once per onCreate. They run
        // either right away or from the permission callback.
        if (hasAllPermissions()) {
            connectivityMonitor.start()
            maybePromptDefaultSmsRole()
        } else {
            permissionLauncher.launch(requiredPermissions)
        }

        // After recreation the fragment manager restores the list itself, so adding it again would
        // duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragmentContainer, conversationListFragment)
                .commit()
        }

        // On recreation the screens the intent opened are restored with the rest; opening them
        // again would stack duplicates.
        if (savedInstanceState == null) {
            handleIncomingIntent(intent)
        }

        // Poll for new reminders every 15 seconds while the activity is in the
        // foreground. Cancelled automatically when onPause fires.
        lifecycleScope.launch {
            // The block starts on every resume and is cancelled when the lifecycle drops below
            // RESUMED. Each return to the foreground therefore polls at once, then every 15
            // seconds.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (isActive) {
                    pollForNewReminders()
                    delay(15_000L)
                }
            }
        }
    }

    /**
     * Unlike onCreate this path has no saved-state guard, so every delivered intent adds its
     * screen. setIntent makes later getIntent calls return this newest intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * True only if every listed permission is granted. A single missing one relaunches the request
     * for the whole array.
     */
    private fun hasAllPermissions(): Boolean =
        requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Shown on every call while Lumi is not the default SMS app. "Not now" only dismisses the
     * dialog, so it appears again on the next launch.
     */
    private fun maybePromptDefaultSmsRole() {
        if (DefaultSmsRoleHelper.isDefaultSmsApp(this)) return
        AlertDialog.Builder(this, R.style.ThemeOverlay_Lumi_AlertDialog)
            .setTitle("Set Lumi as your messaging app")
            .setMessage("Set as default to enjoy web/offline switching, context retention across, and timely notifications.")
            .setPositiveButton("Continue") { _, _ ->
                defaultSmsRoleLauncher.launch(DefaultSmsRoleHelper.buildRequestIntent(this))
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    fun openLumiChatOrPromptForAccount() {
        if (LumiAccountGate.hasAccountOrSession(this)) {
            openLumiThread()
            return
        }
        pendingLumiOpenOnAuth = true
        // The sign-in screen is added on top of the current screens under the named back-stack
        // entry, which onAuthenticated pops inclusively.
        supportFragmentManager
            .beginTransaction()
            .add(R.id.fragmentContainer, QuickAccountFragment())
            .addToBackStack(SIGN_IN_BACK_STACK)
            .commit()
    }

    /**
     * Uses the same address, name and flag that handleIncomingIntent derives when the normalized
     * address equals "Lumi".
     */
    private fun openLumiThread() {
        supportFragmentManager
            .beginTransaction()
            .add(R.id.fragmentContainer, ThreadFragment.newInstance("Lumi", "Uliza Lumi", true))
            .addToBackStack(null)
            .commit()
    }

    fun onAuthenticated() {
        // Pops every sign-in screen, down to and including the quick-account entry, queued before
        // openLumiThread's add so the new thread isn't popped.
        supportFragmentManager.popBackStack(SIGN_IN_BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // The flag is cleared before opening, so a second onAuthenticated call does not stack a
        // second Lumi thread.
        if (pendingLumiOpenOnAuth) {
            pendingLumiOpenOnAuth = false
            openLumiThread()
            return
        }
    }

    /**
     * Currently handled exactly like a plain sign-in.
     */
    fun onAuthenticatedNeedsOnboarding() {
        onAuthenticated()
    }

    /**
     * Cases are tried in order and the first match returns. For example, an intent with
     * open_reminders=true and a thread address extra opens only the reminders screen.
     */
    private fun handleIncomingIntent(intent: Intent) {
        if (intent.getBooleanExtra("open_reminders", false)) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragmentContainer, RemindersFragment())
                .addToBackStack(null)
                .commit()
            return
        }

        val data = intent.data
        // Only the exact https host and path match, and the query string is not compared. If no
        // LoginFragment is present, the callback is dropped.
        if (
            intent.action == Intent.ACTION_VIEW &&
            data?.scheme == "https" &&
            data.host == "webapp.example" &&
            data.path == "/chat/auth/google/callback"
        ) {
            // If several login screens are present, the most recently added one is asked to
            // recheck.
            val loginFragment = supportFragmentManager.fragments
                .filterIsInstance<LoginFragment>()
                .lastOrNull()
            loginFragment?.recheckSession()
            return
        }

        if (
            intent.action == Intent.ACTION_VIEW &&
            data?.scheme == "lumi" &&
            data.host == "auth"
        ) {
            val loginFragment = supportFragmentManager.fragments
                .filterIsInstance<LoginFragment>()
                .lastOrNull()
            if (loginFragment != null) {
                loginFragment.recheckSession()
            } else {
                // No LoginFragment to notify; check the session and continue if valid.
                lifecycleScope.launch {
                    if (AuthApi.hasValidSession()) {
                        onAuthenticated()
                    }
                }
            }
            return
        }

        val requestedAddressFromExtra = intent.getStringExtra(EXTRA_OPEN_THREAD_ADDRESS)

        val requestedAddressFromUri = if (
            (intent.action == Intent.ACTION_VIEW || intent.action == Intent.ACTION_SENDTO) &&
            data != null
        ) {
            extractAddress(data)
        } else {
            null
        }

        // The extra wins over the URI. When neither yields an address, nothing is opened.
        val requestedAddress = requestedAddressFromExtra ?: requestedAddressFromUri ?: return
        val normalizedAddress = SmsRepository.normalizeAddress(requestedAddress)
        // The comparison is made after normalizing, so only addresses that normalize to exactly
        // "Lumi" open the Lumi thread.
        val isLumi = normalizedAddress == "Lumi"
        val displayName = if (isLumi) "Uliza Lumi" else normalizedAddress

        supportFragmentManager
            .beginTransaction()
            .add(R.id.fragmentContainer, ThreadFragment.newInstance(normalizedAddress, displayName, isLumi))
            .addToBackStack(null)
            .commit()
    }

    /**
     * For "smsto:12345?body=Hi", schemeSpecificPart is "12345?body=Hi" and the result is "12345".
     * The part is already decoded, so "%2B1" arrives as "+1".
     */
    private fun extractAddress(uri: Uri): String? {
        return uri.schemeSpecificPart?.substringBefore('?')
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including recreation after a configuration change, where the new
        // instance's onCreate starts its own monitor.
        connectivityMonitor.stop()
    }

    /**
     * Fetches pending reminders and passes them to the reminder notifier.
     * No-op when the user has no account or session.
     */
    private suspend fun pollForNewReminders() {
        // The check comes first, so no fetch is attempted for signed-out users.
        if (!LumiAccountGate.hasAccountOrSession(this)) return
        val reminders = ReminderApi.fetchPending(this)
        ReminderNotifier.notifyNewReminders(this, reminders)
    }
}
