package ke.co.ulizianowai.lumiapp.sms

import android.content.Context
import android.net.Uri
import android.provider.Telephony
import ke.co.ulizianowai.lumiapp.LumiConfig
import ke.co.ulizianowai.lumiapp.settings.AppPreferences

/**
 * Reads / writes SMS messages using the platform Telephony provider.
 */
object SmsRepository {

    // ── Known Bot numbers → unified "Lumi" identity ───────────────────────────
    //
    // Any address whose digits end with the Bot short code "20028" is
    // treated as the Lumi Bot regardless of country prefix.
    fun normalizeAddress(rawAddress: String?): String {
        val raw = rawAddress?.trim().orEmpty()
        if (raw.equals("Lumi", ignoreCase = true)) return "Lumi"
        val digits = raw.filter { it.isDigit() }
        // Match by suffix so numbers without an explicit country-code
        // prefix are still recognised.
        if (digits.isNotEmpty() && digits.endsWith(LumiConfig.SHORTCODE)) return "Lumi"
        return raw
    }

    // ── Threads ──────────────────────────────────────────────────────────────

    /**
     * Resolve the system thread ID for [address], or null if it cannot
     * be resolved.
     */
    private fun resolveThreadId(context: Context, address: String): Long? = try {
        Telephony.Threads.getOrCreateThreadId(context, address)
    } catch (_: Exception) { null }

    /**
     * Returns a list of device-SMS conversations.
     * Every conversation is enriched with contact name and photo URI when
     * the number is present in Contacts.
     * The result always includes a "Lumi" entry at position 0, even before
     * the Bot has sent its first message.
     */
    fun getConversations(context: Context): List<ConversationSummary> {
        val map = mutableMapOf<String, ConversationSummary>()

        // Fetch unread inbound-SMS counts per normalised address in one query
        // so we can cheaply look up per-thread unread badges below.
        val unreadMap = getUnreadCounts(context)

        val uri        = Telephony.Sms.CONTENT_URI
        val projection = arrayOf(
            Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY,
            Telephony.Sms.DATE
        )

        try {
            context.contentResolver
                .query(uri, projection, null, null, "${Telephony.Sms.DATE} DESC")
                ?.use { cursor ->
                    val addrCol = cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
                    val bodyCol = cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)
                    val dateCol = cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)

                    while (cursor.moveToNext()) {
                        val addr = normalizeAddress(cursor.getString(addrCol))
                        if (addr.isEmpty() || map.containsKey(addr)) continue
                        val isBot = addr == "Lumi"

                        val contact = if (isBot) null
                                      else ContactsHelper.lookup(context, addr)

                        map[addr] = ConversationSummary(
                            address     = addr,
                            displayName = if (isBot) "Uliza Lumi"
                                          else contact?.displayName ?: addr,
                            lastMessage = cursor.getString(bodyCol) ?: "",
                            timestamp   = cursor.getLong(dateCol),
                            isLumi      = isBot,
                            unreadCount = unreadMap[addr] ?: 0,
                            photoUri    = contact?.photoUri
                        )
                    }
                }
        } catch (_: Exception) { }


        val lumiConversation = map.remove("Lumi")
            ?: ConversationSummary(
                address     = "Lumi",
                displayName = "Uliza Lumi",
                lastMessage = "Tap to start chatting",
                timestamp   = 0L,
                isLumi      = true,
                unreadCount = unreadMap["Lumi"] ?: 0
            )

        // Filter blocked contacts out of the list
        val blocked = AppPreferences.getBlockedAddresses(context)
        val userConversations = map.values
            .filter { it.address !in blocked }
            .sortedByDescending { it.timestamp }

        return listOf(lumiConversation) + userConversations
    }

    /**
     * Returns a map of normalised-address → count of unread inbound messages.
     * Only counts messages in the Telephony Inbox (type = MESSAGE_TYPE_INBOX).
     */
    private fun getUnreadCounts(context: Context): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        try {
            val projection = arrayOf(Telephony.Sms.ADDRESS)
            val selection  = "${Telephony.Sms.READ} = 0 AND ${Telephony.Sms.TYPE} = ?"
            val selArgs    = arrayOf(Telephony.Sms.MESSAGE_TYPE_INBOX.toString())
            context.contentResolver
                .query(Telephony.Sms.CONTENT_URI, projection, selection, selArgs, null)
                ?.use { cursor ->
                    val addrCol = cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
                    while (cursor.moveToNext()) {
                        val addr = normalizeAddress(cursor.getString(addrCol))
                        if (addr.isEmpty()) continue
                        result[addr] = (result[addr] ?: 0) + 1
                    }
                }
        } catch (_: Exception) { }
        return result
    }

    /** Mark every message in a thread as read. */
    fun markThreadAsRead(context: Context, address: String) {
        val values = android.content.ContentValues().apply {
            put(Telephony.Sms.READ, 1)
        }
        // For Lumi, update all messages whose address ends with the Bot
        // short code, not just the literal "Lumi" address.
        val (whereClause, whereArgs) =
            if (address == "Lumi") {
                "${Telephony.Sms.ADDRESS} LIKE ? OR ${Telephony.Sms.ADDRESS} LIKE ?" to
                    arrayOf("Lumi", "%${LumiConfig.SHORTCODE}")
            } else {
                "${Telephony.Sms.ADDRESS} = ?" to arrayOf(address)
            }
        try {
            context.contentResolver.update(
                Telephony.Sms.CONTENT_URI,
                values,
                whereClause,
                whereArgs
            )
        } catch (_: Exception) { }
    }

    // ── Messages ─────────────────────────────────────────────────────────────

    /** All messages for a single [address] (normalised), oldest first. */
    fun getMessagesForAddress(context: Context, address: String): List<ChatMessage> {
        val messages   = mutableListOf<ChatMessage>()
        val uri        = Telephony.Sms.CONTENT_URI
        val projection = arrayOf(
            Telephony.Sms._ID,
            Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY,
            Telephony.Sms.DATE,
            Telephony.Sms.TYPE
        )

        try {
            context.contentResolver
                .query(uri, projection, null, null, "${Telephony.Sms.DATE} ASC")
                ?.use { cursor ->
                    val idCol   = cursor.getColumnIndexOrThrow(Telephony.Sms._ID)
                    val addrCol = cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
                    val bodyCol = cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)
                    val dateCol = cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)
                    val typeCol = cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE)

                    while (cursor.moveToNext()) {
                        val msgAddr = normalizeAddress(cursor.getString(addrCol))
                        if (msgAddr != address) continue

                        val type = cursor.getInt(typeCol)
                        messages.add(
                            ChatMessage(
                                id         = cursor.getLong(idCol),
                                body       = cursor.getString(bodyCol) ?: "",
                                isOutgoing = type != Telephony.Sms.MESSAGE_TYPE_INBOX,
                                timestamp  = cursor.getLong(dateCol),
                                isFailed   = (type == Telephony.Sms.MESSAGE_TYPE_FAILED)
                            )
                        )
                    }
                }
        } catch (_: Exception) { }

        return messages
    }

    // ── Write helpers ─────────────────────────────────────────────────────────

    /**
     * Inserts a pending outgoing message into the device SMS database so it
     * appears immediately in the conversation while the actual send
     * happens in the background.
     *
     * The thread ID is resolved up-front so the new message lands in the
     * matching SMS thread.
     */
    fun insertPendingOutgoing(
        context: Context,
        address: String,
        body: String,
        timestamp: Long
    ): Uri? {
        val values = android.content.ContentValues().apply {
            put(Telephony.Sms.ADDRESS, address)
            put(Telephony.Sms.BODY,    body)
            put(Telephony.Sms.DATE,    timestamp)
            put(Telephony.Sms.READ,    1)
            put(Telephony.Sms.TYPE,    Telephony.Sms.MESSAGE_TYPE_OUTBOX)
            resolveThreadId(context, address)?.let {
                put(Telephony.Sms.THREAD_ID, it)
            }
        }
        return context.contentResolver.insert(Telephony.Sms.CONTENT_URI, values)
    }

    /**
     * Update the TYPE column on an already-inserted message to reflect
     * the actual send outcome: SENT on success, FAILED on error.
     */
    fun updateMessageStatus(context: Context, rowUri: Uri, success: Boolean) {
        val values = android.content.ContentValues().apply {
            put(
                Telephony.Sms.TYPE,
                if (success) Telephony.Sms.MESSAGE_TYPE_SENT
                else         Telephony.Sms.MESSAGE_TYPE_FAILED
            )
        }
        try {
            context.contentResolver.update(rowUri, values, null, null)
        } catch (_: Exception) { }
    }

    fun insertIncoming(context: Context, address: String, body: String, timestamp: Long) {
        val values = android.content.ContentValues().apply {
            put(Telephony.Sms.ADDRESS, address)
            put(Telephony.Sms.BODY,    body)
            put(Telephony.Sms.DATE,    timestamp)
            put(Telephony.Sms.READ,    0)
            resolveThreadId(context, address)?.let {
                put(Telephony.Sms.THREAD_ID, it)
            }
        }
        try {
            context.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values)
        } catch (_: Exception) { }
    }

    // ── Search ────────────────────────────────────────────────────────────────

    /**
     * Returns conversations whose contact name / address matches [query]
     * (case-insensitive) OR whose message body contains [query]
     * (SQL LIKE).
     *
     * For conversations with a body match, [ConversationSummary.matchedMessageId]
     * is set to the ID of the newest matching message.
     */
    fun searchConversations(context: Context, query: String): List<ConversationSummary> {
        val q = query.trim()
        if (q.isEmpty()) return getConversations(context)

        // First find threads that contain a matching BODY
        val bodyMatchThreads = mutableMapOf<String, Long>()
        try {
            val selection = "${Telephony.Sms.BODY} LIKE ?"
            val selArgs   = arrayOf("%$q%")
            val proj      = arrayOf(
                Telephony.Sms._ID,
                Telephony.Sms.ADDRESS
            )
            context.contentResolver
                .query(Telephony.Sms.CONTENT_URI, proj, selection, selArgs, "${Telephony.Sms.DATE} DESC")
                ?.use { cursor ->
                    val idCol   = cursor.getColumnIndexOrThrow(Telephony.Sms._ID)
                    val addrCol = cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
                    while (cursor.moveToNext()) {
                        val addr = normalizeAddress(cursor.getString(addrCol))
                        bodyMatchThreads.putIfAbsent(addr, cursor.getLong(idCol))
                    }
                }
        } catch (_: Exception) { }

        // Filter all known conversations by name/address match OR body match
        return getConversations(context).filter { convo ->
            convo.displayName.contains(q, ignoreCase = true) ||
            convo.address.contains(q, ignoreCase = true) ||
            bodyMatchThreads.containsKey(convo.address)
        }.map { convo ->
            // Attach the newest matching message ID, if any
            bodyMatchThreads[convo.address]?.let { convo.copy(matchedMessageId = it) } ?: convo
        }
    }

    // ── Delete ────────────────────────────────────────────────────────────────

    /**
     * Delete a single message by its SMS _ID.
     * Returns true if the row was successfully deleted.
     */
    fun deleteMessage(context: Context, id: Long): Boolean {
        return try {
            val count = context.contentResolver.delete(
                Telephony.Sms.CONTENT_URI,
                "${Telephony.Sms._ID} = ?",
                arrayOf(id.toString())
            )
            count > 0
        } catch (_: Exception) { false }
    }

    /**
     * Delete every message in a thread identified by [address] (normalised).
     * Returns true if at least one row was deleted.
     */
    fun deleteConversation(context: Context, address: String): Boolean {
        return try {
            val count = if (address == "Lumi") {
                // Delete all threads that look like the Bot number
                context.contentResolver.delete(
                    Telephony.Sms.CONTENT_URI,
                    "${Telephony.Sms.ADDRESS} LIKE ? OR ${Telephony.Sms.ADDRESS} LIKE ?",
                    arrayOf("Lumi", "%${LumiConfig.SHORTCODE}")
                )
            } else {
                context.contentResolver.delete(
                    Telephony.Sms.CONTENT_URI,
                    "${Telephony.Sms.ADDRESS} = ?",
                    arrayOf(address)
                )
            }
            count > 0
        } catch (_: Exception) { false }
    }
}
