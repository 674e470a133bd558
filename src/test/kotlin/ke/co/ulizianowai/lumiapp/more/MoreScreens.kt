package ke.co.ulizianowai.lumiapp.more

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.TestServer
import ke.co.ulizianowai.lumiapp.sms.ConversationListFragment
import ke.co.ulizianowai.lumiapp.sms.ThreadFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared steps of the "more" area's tests: the app as a default SMS app with its permissions. */
object MoreScreens {
    val app get() = RuntimeEnvironment.getApplication()

    fun setUp(vararg denied: String) {
        TestServer.reset()
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        val all = listOf(
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app).grantPermissions(*(all - denied.toSet()).toTypedArray())
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Picks [itemId] from the inbox toolbar's menu, as a tap on it does. */
    fun inboxMenu(activity: MainActivity, itemId: Int) {
        val inbox = activity.supportFragmentManager.fragments.filterIsInstance<ConversationListFragment>().single()
        inbox.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens Uliza Lumi from the inbox and picks [itemId] from the Lumi thread's menu. */
    fun lumiMenu(activity: MainActivity, itemId: Int) {
        activity.findViewById<View>(R.id.lumiFab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.screen<ThreadFragment>().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    inline fun <reified F : Fragment> MainActivity.screen(): View =
        supportFragmentManager.fragments.filterIsInstance<F>().last().requireView()

    /** Lays the list out and returns its rows. */
    fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    fun RecyclerView.rowWith(text: String): View? = rows().firstOrNull { text in it.texts() }

    /** The texts of the visible TextViews in this view's tree. */
    fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
}
