/*
 * One conversation message, holding its direction, time, failure flag and source links.
 */
package ke.co.ulizianowai.lumiapp.sms

data class ChatMessage(
    val id: Long = 0L,
    val body: String,
    val isOutgoing: Boolean,
    val timestamp: Long,
    val isFailed: Boolean = false,
    val sources: List<SourceLink> = emptyList()
)
