/*
 * Holds the outcome of one message send: Success with the parsed reply fields, or Failure with the
 * HTTP code (or -1) and optional server details.
 */
package ke.co.ulizianowai.lumiapp.api

sealed class LumiMessageResult {
    data class Success(
        val reply: String,
        val remaining: Int,
        val conversationId: String?,
        val chatTitle: String?
    ) : LumiMessageResult()

    data class Failure(
        val httpCode: Int,
        val reply: String?,
        val error: String?,
        val renewsAt: String? = null,
        val hadPaidBundle: Boolean = false
    ) : LumiMessageResult()
}
