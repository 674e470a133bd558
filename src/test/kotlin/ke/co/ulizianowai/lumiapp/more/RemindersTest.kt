/*
 * Tests the reminders screen and due-reminder notifications against the server, signed in before
 * each test. seed writes reminders straight into the account's pending or delivered list.
 * createDue goes through ReminderApi with a relative time and waits past the due moment. fill
 * drives the add dialog. Screens are reached through the Lumi menu, and list contents are waited
 * on because they load asynchronously.
 */
package ke.co.ulizianowai.lumiapp.more

import LumiServer
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.TestServer
import ke.co.ulizianowai.lumiapp.api.CreateReminderResult
import ke.co.ulizianowai.lumiapp.api.ReminderApi
import ke.co.ulizianowai.lumiapp.reminders.RemindersFragment
import ke.co.ulizianowai.lumiapp.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RemindersTest : MoreScreens() {

    @Before
    fun signIn() = TestServer.signIn()

    /**
     * The id is "t" plus the task's length, so seeded tasks need different lengths. The three
     * tasks seeded below are 18, 8 and 13 characters long.
     */
    private fun seed(task: String, atMs: Long, delivered: Boolean = false, read: Boolean = false) {
        val account = LumiServer.findAccount("wanjiku")
        val r = LumiServer.Reminder()
        // Every seeded reminder is HIGH priority and has deliveredAt equal to its due time.
        r.id = "t${task.length}"; r.task = task; r.priority = "HIGH"; r.at = atMs
        r.deliveredAt = atMs; r.message = "Reminder: $task"; r.read = read
        (if (delivered) account.delivered else account.reminders).add(r)
    }

    @Test
    fun theTabsListTheServersRemindersAndOneIsCreatedAndOneDeleted() {
        val now = System.currentTimeMillis()
        // One pending reminder an hour ahead, one delivered and unread a minute ago, and one
        // delivered and read a day ago.
        seed("Pay the KPLC token", now + 3_600_000)
        seed("Call mum", now - 60_000, delivered = true)
        seed("Chama meeting", now - 86_400_000, delivered = true, read = true)

        val activity = start()
        lumiMenu(activity, R.id.action_reminders)
        val screen = activity.screen<RemindersFragment>()
        val list = screen.findViewById<RecyclerView>(R.id.reminderList)
        // Waiting for the pending reminder's row shows the list has loaded before the tabs are
        // switched.
        waitUntil { list.rowWith("Pay the KPLC token") != null }
        screen.findViewById<View>(R.id.tabCurrent).performClick()
        // The current tab lists only the delivered, unread reminder.
        assertEquals(listOf("Call mum"), list.rows().map { it.text(R.id.taskText) })
        screen.findViewById<View>(R.id.tabPast).performClick()
        // The past tab lists only the read reminder.
        assertTrue(list.rowWith("Chama meeting") != null && list.rows().size == 1)

        // The + button's dialog: an empty task is refused and the dialog stays open.
        screen.findViewById<View>(R.id.addReminderFab).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // With both fields empty, the positive button shows the task-required toast and leaves the
        // dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(app.getString(R.string.reminders_task_required), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        // fill sets both fields and presses the positive button. This time value reaches the
        // server, which rejects it.
        fill(dialog, "Buy unga", "kesho asubuhi")
        // The server can't read that time: its error is shown and nothing is added.
        waitUntil { ShadowToast.getTextOfLatestToast().toString().contains("can't read the time") }
        assertTrue(LumiServer.findAccount("wanjiku").reminders.none { it.task == "Buy unga" })

        screen.findViewById<View>(R.id.addReminderFab).performClick()
        idle()
        // "07:30" is accepted. The created reminder gets MEDIUM priority, although the dialog has
        // no priority field.
        fill(ShadowDialog.getLatestDialog() as AlertDialog, "Buy unga", "07:30")
        waitUntil { list.rowWith("Buy unga") != null }
        val created = LumiServer.findAccount("wanjiku").reminders.single { it.task == "Buy unga" }
        assertEquals("MEDIUM", created.priority)

        // A pending reminder is deleted after confirming.
        list.rowWith("Pay the KPLC token")!!.findViewById<View>(R.id.deleteButton).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Both conditions must hold, so the list has refreshed without the deleted row and still
        // includes the new one.
        waitUntil { list.rowWith("Pay the KPLC token") == null && list.rowWith("Buy unga") != null }
        assertTrue(LumiServer.findAccount("wanjiku").reminders.none { it.task == "Pay the KPLC token" })
    }

    @Test
    fun aDueReminderIsNotifiedOnceAndItsTapOpensTheReminders() {
        // Created before launch, so the reminder is already due when the app first checks.
        createDue("Pay school fees")
        val controller = launch()
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        waitUntil { notifications.allNotifications.isNotEmpty() }
        val first = notifications.allNotifications.single()
        // The notification is posted on the "reminders_v2" channel, and its text is the reminder's
        // message.
        assertEquals("reminders_v2", first.channelId)
        assertEquals("Reminder: Pay school fees", first.extras.getString(Notification.EXTRA_TEXT))

        // Dismissed; the next poll, 15 s on, shows only the new one.
        manager.cancelAll()
        createDue("Renew the NHIF cover")
        // Advances the clock by one poll interval so the second due reminder is fetched.
        passSeconds(15)
        waitUntil { notifications.allNotifications.isNotEmpty() }
        // Only the new reminder is shown. The first one is not notified again after being
        // dismissed.
        assertEquals(listOf("Reminder: Renew the NHIF cover"),
            notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) })

        // The tap reaches the running (singleTask) activity as a new intent.
        val tap = shadowOf(first.contentIntent).savedIntent
        // The tap's saved intent targets MainActivity. newIntent delivers it to the running
        // activity, which then shows the reminders screen.
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        controller.newIntent(tap)
        idle()
        assertNotNull(controller.get().screen<RemindersFragment>())
    }

    private fun fill(dialog: AlertDialog, task: String, time: String) {
        dialog.findViewById<EditText>(R.id.taskInput).setText(task)
        dialog.findViewById<EditText>(R.id.timeInput).setText(time)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun createDue(task: String) {
        // The server reads "in 1 seconds" as a time relative to now. The 1.1 s sleep below waits
        // past that due moment, and the result is printed if the call does not succeed.
        val result = runBlocking { ReminderApi.createReminder(app, task, "in 1 seconds") }
        assertTrue("$result", result is CreateReminderResult.Success)
        Thread.sleep(1_100)
    }
}
