package ke.co.ulizianowai.lumiapp.more

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import ke.co.ulizianowai.lumiapp.AppHost
import ke.co.ulizianowai.lumiapp.MainActivity
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.TestServer
import ke.co.ulizianowai.lumiapp.sms.ConversationListFragment
import ke.co.ulizianowai.lumiapp.sms.ThreadFragment
import org.junit.Before

/** Shared steps of the "more" area's tests: the app as a default SMS app with its permissions. */
abstract class MoreScreens : AppHost() {

    @Before
    fun setUpMore() {
        TestServer.reset()
        holdSmsRole()
    }

    /** Starts the app and lets it show the inbox. */
    fun start(): MainActivity = launch().get().also { idle() }

    /** Picks [itemId] from the inbox toolbar's menu, as a tap on it does. */
    fun inboxMenu(activity: MainActivity, itemId: Int) =
        activity.supportFragmentManager.fragments.filterIsInstance<ConversationListFragment>().single().menu(itemId)

    /** Opens Uliza Lumi from the inbox and picks [itemId] from the Lumi thread's menu. */
    fun lumiMenu(activity: MainActivity, itemId: Int) {
        activity.findViewById<View>(R.id.lumiFab).performClick()
        idle()
        activity.supportFragmentManager.fragments.filterIsInstance<ThreadFragment>().last().menu(itemId)
    }

    inline fun <reified F : Fragment> MainActivity.screen(): View =
        supportFragmentManager.fragments.filterIsInstance<F>().last().requireView()

    fun RecyclerView.rowWith(text: String): View? = rows().firstOrNull { text in it.texts() }

    /** The texts of the visible TextViews in this view's tree. */
    fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
}
