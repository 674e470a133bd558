package ke.co.ulizianowai.lumiapp.sms

/** A row in the conversation — either a date separator, a message, or the typing dots. */
sealed class ChatRow {
    data class DateHeader(val label: String) : ChatRow()
    data class MessageRow(val message: ChatMessage) : ChatRow()
    /**
     * An object, because the typing dots carry no data of their own.
     */
    object TypingIndicator : ChatRow()
}
