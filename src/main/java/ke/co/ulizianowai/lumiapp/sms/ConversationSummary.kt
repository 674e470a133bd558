package ke.co.ulizianowai.lumiapp.sms

/**
 * One inbox row. matchedMessageId is the _ID of the newest SMS matching a search, null otherwise.
 */
data class ConversationSummary(
    val address: String,
    val displayName: String,
    val lastMessage: String,
    val timestamp: Long,
    val isLumi: Boolean,
    val unreadCount: Int,
    val photoUri: String? = null,
    val matchedMessageId: Long? = null
)
