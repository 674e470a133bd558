/*
 * Checks the inbox screen against a seeded SMS store. It covers threads grouped per address with
 * names, snippets and unread counts, and search over bodies, names and addresses. It also covers
 * the long-press selection actions and opening a thread. Before each test the store gets six
 * messages across four addresses, one of them blocked, and the app is launched. Each test then
 * drives the live activity and reads its list rows.
 */
package ke.co.ulizianowai.lumiapp.sms

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.settings.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class InboxTest : SmsTestHost() {

    /**
     * Taken once, so every seeded date and the Yesterday and Today headers are judged from the
     * same instant.
     */
    private val now = System.currentTimeMillis()
    private val day = 86_400_000L
    private lateinit var activity: MainActivity

    @Before
    fun fillStore() {
        contacts.people["0711000001"] = "Amina Wanjiru"
        // Amina's thread has one read message a day ago, then two unread ones seconds ago. These
        // give the unread badge its 2 and the snippet Nimefika.
        sms.add("0711000001", "Habari, tuonane kesho", now - day, read = 1)
        sms.add("0711000001", "Uko wapi?", now - 3_000)
        sms.add("0711000001", "Nimefika", now - 2_000)
        sms.add("0722000002", "Please pay the rent", now - 1_000, type = 2, read = 1)
        sms.add("+254720028", "Lumi: Hello from Lumi", now - 5 * day, read = 1)
        sms.add("0733000003", "WIN A PRIZE", now)
        // This address is blocked before launch, so its thread is expected neither in the list nor
        // in a search for prize.
        AppPreferences.blockAddresses(app, listOf("0733000003"))
        activity = launch().get()
    }

    private val list get() = activity.findViewById<RecyclerView>(R.id.conversationList)
    private val toolbar get() = activity.findViewById<Toolbar>(R.id.toolbar)
    private fun names() = list.rows().map { it.text(R.id.nameText) }

    @Test
    fun inboxGroupsThreadsNewestFirstWithNamesSnippetsAndUnreadCounts() {
        val rows = list.rows()
        // The expected order puts the Lumi row first even though its message is five days old; the
        // other rows follow newest first.
        assertEquals(listOf("Uliza Lumi", "0722000002", "Amina Wanjiru"), rows.map { it.text(R.id.nameText) })
        assertEquals(listOf("Lumi: Hello from Lumi", "Please pay the rent", "Nimefika"), rows.map { it.text(R.id.snippetText) })
        assertEquals("2", rows[2].text(R.id.unreadBadge))
        // The row for 0722000002 holds only a sent, read message, so no badge is expected.
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.unreadBadge).visibility)
    }

    @Test
    fun searchFindsBodyNameOrAddressAndClosingBringsTheListBack() {
        val item = toolbar.menu.findItem(R.id.action_search)
        item.expandActionView()
        val search = item.actionView as SearchView
        search.setQuery("rent", false)
        assertEquals(listOf("0722000002"), names())
        search.setQuery("amina", false)
        assertEquals(listOf("Amina Wanjiru"), names())
        search.setQuery("0711", false)
        assertEquals(listOf("Amina Wanjiru"), names())
        search.setQuery("prize", false)
        assertEquals(emptyList<String>(), names())
        item.collapseActionView()
        assertEquals(listOf("Uliza Lumi", "0722000002", "Amina Wanjiru"), names())
    }

    private fun select(position: Int) {
        list.rows()[position].performLongClick()
        idle()
    }

    private fun confirm() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun longPressSelectsForMarkReadBlockAndDelete() {
        select(2)
        assertEquals("1 selected", toolbar.title.toString())
        toolbar.menu.performIdentifierAction(R.id.action_mark_read, 0)
        idle()
        // Marking read writes through to the store, and the selection then ends, so the title
        // returns to Messages.
        assertEquals(0, sms.rows("address = '0711000001' AND read = 0").size)
        assertEquals(View.GONE, list.rows()[2].findViewById<View>(R.id.unreadBadge).visibility)
        assertEquals("Messages", toolbar.title.toString())

        select(1)
        toolbar.menu.performIdentifierAction(R.id.action_block, 0)
        confirm()
        // Blocking 0722000002 removes its row, so Amina's row moves up to position 1, which the
        // next select picks.
        assertEquals(listOf("Uliza Lumi", "Amina Wanjiru"), names())

        select(1)
        toolbar.menu.performIdentifierAction(R.id.action_delete, 0)
        confirm()
        assertEquals(0, sms.rows("address = '0711000001'").size)
        assertEquals(listOf("Uliza Lumi"), names())
    }

    @Test
    fun tappingAThreadShowsItsMessagesUnderDateHeadersAndMarksItRead() {
        list.rows()[2].performClick()
        idle()
        val thread = activity.supportFragmentManager.fragments.last() as ThreadFragment
        val view = thread.requireView()
        assertEquals("Amina Wanjiru", view.findViewById<android.widget.TextView>(R.id.toolbarTitleText).text.toString())
        assertEquals(
            listOf("[Yesterday]", "Habari, tuonane kesho", "[Today]", "Uko wapi?", "Nimefika"),
            view.findViewById<RecyclerView>(R.id.messageList).chat(),
        )
        // Opening the thread marks every one of its messages read in the store.
        assertEquals(0, sms.rows("read = 0 AND address = '0711000001'").size)
    }
}
