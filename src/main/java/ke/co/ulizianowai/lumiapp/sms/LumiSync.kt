/*
 * Builds one chat timeline by merging the device's SMS thread for an address with messages from a
 * remote chat session, and keeps the session id, the remote messages and a pending-new-session
 * flag in LumiSessionCache. syncFromServer decides which session to load, fetches it, caches the
 * converted messages and merges them with the SMS thread, while mergedMessages gives the same
 * merge from the cache without a network call. startNewChat sets the pending flag, which makes
 * later syncs keep its session until the flag is cleared, and switchSession clears it.
 */
package ke.co.ulizianowai.lumiapp.sms

import android.content.Context
import ke.co.ulizianowai.lumiapp.api.ChatSessionApi
import ke.co.ulizianowai.lumiapp.api.RemoteChatMessage
import kotlin.math.abs

object LumiSync {
    /**
     * Two messages whose timestamps differ by at most this amount can be treated as one by
     * isSameMessage; 60,000 is one minute if timestamps are in milliseconds.
     */
    private const val DEDUPE_WINDOW_MS = 60_000L

    fun mergedMessages(context: Context, address: String): List<ChatMessage> =
        merge(
            SmsRepository.getMessagesForAddress(context, address),
            LumiSessionCache.getRemoteMessages(context),
        )

    /**
     * Returns null when no session id can be found, or when the fetch fails for a session that is
     * not pending; otherwise returns the merged, sorted list.
     */
    suspend fun syncFromServer(context: Context, address: String): List<ChatMessage>? {
        val cachedSessionId = LumiSessionCache.getSessionId(context)
        val pendingNew = LumiSessionCache.isPendingNewSession(context)
        // A chat started via [startNewChat] keeps its session instead of the server's active one
        // until its first question is answered (ThreadFragment then clears the flag).
        val sessionId: String = if (pendingNew && cachedSessionId != null) {
            cachedSessionId
        } else {
            // The server's active session wins and is cached; if the server gives none, the cached
            // id is used, and with neither the sync gives up.
            ChatSessionApi.fetchActiveSessionId(context)
                ?.also { LumiSessionCache.setSessionId(context, it) }
                ?: cachedSessionId
                ?: return null
        }
        val remote = ChatSessionApi.fetchSessionMessages(context, sessionId) ?: run {
            // A freshly started chat still shows the local SMS thread when remote is unavailable.
            return if (pendingNew) {
                merge(SmsRepository.getMessagesForAddress(context, address), emptyList())
            } else {
                null
            }
        }
        // The cache is overwritten only after a successful fetch, so a failed sync leaves the
        // earlier remote messages in place for mergedMessages.
        val remoteMessages = toChatMessages(remote)
        LumiSessionCache.setRemoteMessages(context, remoteMessages)
        return merge(SmsRepository.getMessagesForAddress(context, address), remoteMessages)
    }

    suspend fun switchSession(context: Context, sessionId: String): Boolean {
        val switched = ChatSessionApi.switchChat(context, sessionId)
        if (!switched) return false
        // Nothing is cached unless both the switch and the message fetch succeed.
        val remote = ChatSessionApi.fetchSessionMessages(context, sessionId) ?: return false
        LumiSessionCache.setSessionId(context, sessionId)
        LumiSessionCache.setRemoteMessages(context, toChatMessages(remote))
        LumiSessionCache.setPendingNewSession(context, false)
        return true
    }

    suspend fun startNewChat(context: Context): Boolean {
        val newSessionId = ChatSessionApi.createNewChat(context) ?: return false
        LumiSessionCache.setSessionId(context, newSessionId)
        // An empty list stops the new chat from showing the previous session's cached messages.
        LumiSessionCache.setRemoteMessages(context, emptyList())
        LumiSessionCache.setPendingNewSession(context, true)
        return true
    }

    private fun toChatMessages(remoteRaw: List<RemoteChatMessage>): List<ChatMessage> =
        remoteRaw.mapIndexed { index, message ->
            val (content, sources) = SourceParser.extractSources(message.content)
            ChatMessage(
                id = -(message.timestamp * 1000 + index),
                body = content,
                isOutgoing = message.role == "user",
                timestamp = message.timestamp,
                sources = sources,
            )
        }

    /**
     * All local messages are kept, and a remote message is dropped if any message already merged
     * matches it, which also removes repeats within the remote list; sortedBy is stable, so on
     * equal timestamps local messages stay ahead of remote ones.
     */
    private fun merge(local: List<ChatMessage>, remote: List<ChatMessage>): List<ChatMessage> {
        val merged = local.toMutableList()
        remote.forEach { remoteMessage ->
            val duplicate = merged.any { existing -> isSameMessage(existing, remoteMessage) }
            if (!duplicate) merged.add(remoteMessage)
        }
        return merged.sortedBy { it.timestamp }
    }

    /** Same direction, a timestamp within one minute and the same trimmed body. */
    fun isSameMessage(a: ChatMessage, b: ChatMessage): Boolean =
        a.isOutgoing == b.isOutgoing &&
            abs(a.timestamp - b.timestamp) <= DEDUPE_WINDOW_MS &&
            a.body.trim() == b.body.trim()
}
