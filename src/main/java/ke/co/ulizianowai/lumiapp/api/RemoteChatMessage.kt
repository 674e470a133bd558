/*
 * Holds one chat message as a role, content text and numeric timestamp.
 */
package ke.co.ulizianowai.lumiapp.api

data class RemoteChatMessage(
    val role: String,
    val content: String,
    val timestamp: Long
)
