package ke.co.ulizianowai.lumiapp.sms

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

import ke.co.ulizianowai.lumiapp.LumiConfig
import ke.co.ulizianowai.lumiapp.settings.AppPreferences

/**
 * Handles sending SMS messages from Lumi.
 *
 * Messages to Lumi go to the shortcode with emoji stripped and a "Lumi" prefix;
 * messages to other addresses are sent as typed.
 *
 * Uses a PendingIntent SENT confirmation to mark the stored message as sent or failed.
 *
 * Responsibilities:
 * - Store the outgoing message as pending via [SmsRepository.insertPendingOutgoing]
 * - Send via Android SmsManager
 * - Register a BroadcastReceiver to update message status on SENT confirmation
 *
 * Requires: SEND_SMS permission — must be granted at runtime before calling.
 */
object SmsSender {

    /**
     * Sends [userText] to multiple addresses as individual SMS messages.
     * Addresses are normalized, blank ones dropped and duplicates removed.
     *
     * @param context Application context.
     * @param threadAddresses List of SMS addresses.
     * @param userText The user's raw message text.
     * @param onResult Callback with true if ALL messages were accepted by the modem.
     * @return A placeholder [ChatMessage] with sentAt set to now (actual results via callback).
     */
    fun sendToMany(
        context: Context,
        threadAddresses: List<String>,
        userText: String,
        onResult: ((Boolean) -> Unit)? = null,
    ): ChatMessage {
        // Normalizing before distinct() means two spellings of the same number produce one send,
        // not two.
        val normalized = threadAddresses.map { SmsRepository.normalizeAddress(it) }
            .filter { it.isNotBlank() }
            .distinct()
        // With nothing left to send, the callback fires at once and the returned placeholder is
        // marked failed.
        if (normalized.isEmpty()) {
            onResult?.invoke(false)
            return ChatMessage(body = userText, isOutgoing = true, timestamp = System.currentTimeMillis(), isFailed = true)
        }
        // Each send reports once, so the callback fires a single time, when the last per-address
        // result arrives.
        var remaining = normalized.size
        var allOk = true
        normalized.forEach { address ->
            send(
                context = context,
                threadAddress = address,
                userText = userText,
                isLumi = false,
            ) { ok ->
                allOk = allOk && ok
                remaining--
                if (remaining == 0) onResult?.invoke(allOk)
            }
        }
        // Return a synthetic message for the chat list.
        return ChatMessage(body = userText, isOutgoing = true, timestamp = System.currentTimeMillis())
    }

    /**
     * Sends [userText] to [threadAddress], or to the Lumi shortcode when [isLumi] is set.
     *
     * @param onResult Callback with true if the message was accepted by the modem.
     * @return The [ChatMessage] that was sent, with its timestamp set to send time.
     */
    fun send(
        context: Context,
        threadAddress: String,
        userText: String,
        isLumi: Boolean,
        onResult: ((Boolean) -> Unit)? = null,
    ): ChatMessage {
        val appContext = context.applicationContext
        // Lumi messages always go to the shortcode, whatever thread they were typed in.
        val resolvedThreadAddress = if (isLumi) LumiConfig.SHORTCODE else threadAddress
        val outgoingText = if (isLumi) stripEmoji(userText) else userText
        // Only the sent body gets the prefix, e.g. "hi 😀" goes out as "Lumi hi".
        val composedBody = if (isLumi) "Lumi $outgoingText" else outgoingText
        val sentAt = System.currentTimeMillis()

        // Record the outgoing message as pending before sending.
        val messageUri = SmsRepository.insertPendingOutgoing(appContext, resolvedThreadAddress, userText, sentAt)

        // The SIM preference is looked up by the thread's own address, not by the shortcode.
        val smsManager = resolveSmsManager(appContext, threadAddress)
        // The action must be unique per send so each receiver reacts only to its own confirmation;
        // the timestamp plus a random suffix keeps concurrent sends apart.
        val sentAction = "ke.co.ulizianowai.lumiapp.SMS_SENT_${sentAt}_${(0..999999).random()}"

        val sentReceiver = object : BroadcastReceiver() {
            // Each part of a split message reports once; the result waits for the last of them.
            var partsLeft = 1
            var allPartsSent = true

            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Any result other than RESULT_OK, including radio or no-service errors, counts as
                // failure, and one failed part fails the message.
                allPartsSent = allPartsSent && resultCode == android.app.Activity.RESULT_OK
                if (--partsLeft > 0) return
                val success = allPartsSent
                // Update message status based on modem response.
                if (messageUri != null) {
                    SmsRepository.updateMessageStatus(appContext, messageUri, success)
                }
                // The receiver goes once every part has reported. The catch covers a receiver
                // already removed by the failure path.
                try { appContext.unregisterReceiver(this) } catch (_: IllegalArgumentException) {}
                onResult?.invoke(success)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+, NOT_EXPORTED stops other apps from broadcasting this action and faking a
            // result.
            appContext.registerReceiver(sentReceiver, IntentFilter(sentAction), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            appContext.registerReceiver(sentReceiver, IntentFilter(sentAction))
        }

        // Request code 0 is shared, but the distinct action keeps each PendingIntent separate.
        val sentPendingIntent = PendingIntent.getBroadcast(
            appContext, 0, Intent(sentAction), PendingIntent.FLAG_IMMUTABLE,
        )

        try {
            // A body that one SMS cannot hold (160 GSM characters, or 70 once any other character
            // such as an emoji is in it) is split into parts.
            val parts = smsManager.divideMessage(composedBody)
            if (parts.size > 1) {
                sentReceiver.partsLeft = parts.size
                val sentIntents = ArrayList<PendingIntent?>().apply {
                    // Every part carries the same PendingIntent, and the list size must equal the
                    // part count.
                    repeat(parts.size) { add(sentPendingIntent) }
                }
                smsManager.sendMultipartTextMessage(resolvedThreadAddress, null, parts, sentIntents, null)
            } else {
                smsManager.sendTextMessage(resolvedThreadAddress, null, composedBody, sentPendingIntent, null)
            }
        } catch (e: Exception) {
            // If sending throws, no SENT broadcast follows, so the row, receiver and callback are
            // settled here.
            if (messageUri != null) {
                SmsRepository.updateMessageStatus(appContext, messageUri, false)
            }
            try { appContext.unregisterReceiver(sentReceiver) } catch (_: IllegalArgumentException) {}
            onResult?.invoke(false)
        }
        // The returned sentAt matches the stored pending row.
        return ChatMessage(body = userText, isOutgoing = true, timestamp = sentAt)
    }

    private fun stripEmoji(text: String): String {
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (!isEmojiCodePoint(cp)) sb.appendCodePoint(cp)
            // Advancing by charCount skips both halves of a surrogate pair, so supplementary emoji
            // are removed whole.
            i += Character.charCount(cp)
        }
        // Removing emoji can leave double spaces, e.g. "hi 😀 there" becomes "hi  there" and then
        // "hi there".
        return sb.toString().replace(Regex(" {2,}"), " ").trim()
    }

    /**
     * Joiners, variation selectors and keycap marks are included so emoji sequences leave no
     * invisible residue.
     */
    private fun isEmojiCodePoint(codePoint: Int): Boolean {
        return codePoint in 0x1F000..0x1FFFF
            || codePoint in 0x2600..0x27BF
            || codePoint in 0x2B00..0x2BFF
            || codePoint in 0x2300..0x23FF
            || codePoint in 0x2190..0x21AA
            || codePoint in 0x1F1E6..0x1F1FF
            || codePoint in 0xE0020..0xE007F
            || codePoint == 0x203C
            || codePoint == 0x2049
            || codePoint == 0x2122
            || codePoint == 0x2139
            || codePoint == 0x200D
            || codePoint == 0xFE0F
            || codePoint == 0x20E3
    }

    @Suppress("DEPRECATION")
    private fun resolveSmsManager(appContext: Context, threadAddress: String): SmsManager {
        val preferredSubscriptionId = AppPreferences.getPreferredSubscriptionIdForThread(appContext, threadAddress)
        // INVALID_SUBSCRIPTION_ID means no preference. A failed lookup falls back to the default
        // manager.
        if (preferredSubscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            try {
                return SmsManager.getSmsManagerForSubscriptionId(preferredSubscriptionId)
            } catch (_: Exception) {
            }
        }
        // From API 31 the manager comes from getSystemService, and getDefault is deprecated.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appContext.getSystemService(SmsManager::class.java)!!
        } else {
            SmsManager.getDefault()!!
        }
    }
}
