/*
 * Groups reminders into past, current and pending lists, as filled by fetchAll.
 */
package ke.co.ulizianowai.lumiapp.api

data class ReminderSections(
    val past: List<Reminder>,
    val current: List<Reminder>,
    val pending: List<Reminder>
)
