/*
 * Persists the Lumi chat state in a private SharedPreferences file: a session id, a
 * pending-new-session flag, the message list as one JSON string, edit counts per timestamp and a
 * set of superseded timestamps. Each method opens the preferences through the application context,
 * so callers may pass any Context. setRemoteMessages reads the stored list first, carries edit
 * counts over to matching new copies and then overwrites the whole list. Writes use apply(), so
 * the in-memory values change at once and the disk write follows later.
 */
package ke.co.ulizianowai.lumiapp.sms

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Lumi chat state that outlives the screen: the server session, the messages fetched or sent
 * over data, edit counts and the messages an edit replaced. Kept in its own preferences file.
 */
object LumiSessionCache {
    private const val PREFS_NAME = "lumi_session_cache"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_PENDING_NEW_SESSION = "pending_new_session"
    private const val KEY_REMOTE_MESSAGES = "remote_messages"
    private const val KEY_EDIT_COUNT_PREFIX = "edit_count_"
    private const val KEY_SUPERSEDED = "superseded_timestamps"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Null until setSessionId has stored an id.
     */
    fun getSessionId(context: Context): String? = prefs(context).getString(KEY_SESSION_ID, null)

    fun setSessionId(context: Context, sessionId: String) {
        prefs(context).edit().putString(KEY_SESSION_ID, sessionId).apply()
    }

    /**
     * False when the flag has never been written.
     */
    fun isPendingNewSession(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PENDING_NEW_SESSION, false)

    fun setPendingNewSession(context: Context, pending: Boolean) {
        prefs(context).edit().putBoolean(KEY_PENDING_NEW_SESSION, pending).apply()
    }

    fun getRemoteMessages(context: Context): List<ChatMessage> {
        // A missing key reads as an empty JSON array, so nothing stored gives an empty list. A
        // stored message without id, body, isOutgoing or timestamp makes the getters throw
        // JSONException.
        val array = JSONArray(prefs(context).getString(KEY_REMOTE_MESSAGES, null) ?: "[]")
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            // sources and isFailed are optional on read: a message stored without them comes back
            // with no sources and not failed.
            val sources = item.optJSONArray("sources") ?: JSONArray()
            ChatMessage(
                id = item.getLong("id"),
                body = item.getString("body"),
                isOutgoing = item.getBoolean("isOutgoing"),
                timestamp = item.getLong("timestamp"),
                isFailed = item.optBoolean("isFailed"),
                sources = (0 until sources.length()).map { j ->
                    val source = sources.getJSONObject(j)
                    SourceLink(source.getString("title"), source.getString("url"))
                },
            )
        }
    }

    fun setRemoteMessages(context: Context, messages: List<ChatMessage>) {
        // An edit count follows a question to the copy that replaces it, matched as LumiSync
        // matches duplicates.
        val previous = getRemoteMessages(context)
        // For each new message, the highest edit count among the stored messages it matches is
        // copied onto its timestamp, but only if that is higher, so a count never drops. Example:
        // a stored question at timestamp 1000 with count 2 and its new copy at 1050 with count 0
        // leave 1050 at 2. With no match the max is null, the count is 0 and nothing is written.
        messages.forEach { message ->
            val count = previous
                .filter { LumiSync.isSameMessage(it, message) }
                .maxOfOrNull { getEditCount(context, it.timestamp) } ?: 0
            if (count > getEditCount(context, message.timestamp)) setEditCount(context, message.timestamp, count)
        }
        // The previous list was read above, before this overwrite. The whole list is replaced, so
        // any message not passed in is dropped from storage.
        val array = JSONArray()
        messages.forEach { message ->
            val sources = JSONArray()
            message.sources.forEach { sources.put(JSONObject().put("title", it.title).put("url", it.url)) }
            array.put(
                JSONObject()
                    .put("id", message.id)
                    .put("body", message.body)
                    .put("isOutgoing", message.isOutgoing)
                    .put("timestamp", message.timestamp)
                    .put("isFailed", message.isFailed)
                    .put("sources", sources)
            )
        }
        // apply() updates the in-memory preferences at once, so a getRemoteMessages call straight
        // after this sees the new list.
        prefs(context).edit().putString(KEY_REMOTE_MESSAGES, array.toString()).apply()
    }

    /**
     * Counts are keyed by timestamp alone, so two messages with the same timestamp share one
     * count. A timestamp with no count set reads as 0.
     */
    fun getEditCount(context: Context, timestamp: Long): Int =
        prefs(context).getInt(KEY_EDIT_COUNT_PREFIX + timestamp, 0)

    fun setEditCount(context: Context, timestamp: Long, count: Int) {
        prefs(context).edit().putInt(KEY_EDIT_COUNT_PREFIX + timestamp, count).apply()
    }

    fun markSuperseded(context: Context, timestamps: List<Long>) {
        // Adds to the stored set rather than replacing it, and repeated timestamps collapse.
        // Nothing in this object removes an entry. The values are stored as strings because
        // SharedPreferences string sets hold only strings.
        val all = getSupersededTimestamps(context) + timestamps
        prefs(context).edit().putStringSet(KEY_SUPERSEDED, all.map { it.toString() }.toSet()).apply()
    }

    /**
     * An absent key gives an empty set.
     */
    fun getSupersededTimestamps(context: Context): Set<Long> =
        prefs(context).getStringSet(KEY_SUPERSEDED, emptySet()).orEmpty().map { it.toLong() }.toSet()
}
