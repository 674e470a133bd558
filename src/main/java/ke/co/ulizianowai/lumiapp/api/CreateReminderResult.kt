package ke.co.ulizianowai.lumiapp.api

/**
 * Either the created Reminder or a failure with optional error text.
 */
sealed class CreateReminderResult {
    data class Success(val reminder: Reminder) : CreateReminderResult()
    data class Failure(val error: String?) : CreateReminderResult()
}
