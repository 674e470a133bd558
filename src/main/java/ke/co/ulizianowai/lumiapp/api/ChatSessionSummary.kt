/*
 * Immutable record of a chat session's title, date, active flag and message count.
 */
package ke.co.ulizianowai.lumiapp.api

data class ChatSessionSummary(
    val id: String,
    val title: String,
    val date: String,
    val active: Boolean,
    val messageCount: Int,
)
