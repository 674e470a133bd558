/*
 * Carries one reminder; isRead defaults to false, and ids and timing fields may be null.
 */
package ke.co.ulizianowai.lumiapp.api

data class Reminder(
    val id: String?,
    val reminderId: String?,
    val task: String,
    val message: String?,
    val priority: String,
    val deliveredAt: String?,
    val triggerTime: String?,
    val recurrence: String?,
    val isRead: Boolean = false
)
