package ke.co.ulizianowai.lumiapp

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun grantPermissionsAndStartTheServer() {
        TestServer.reset()
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    @Test
    fun startsToTheInboxWithUlizaLumiFirst() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<RecyclerView>(R.id.conversationList)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Uliza Lumi", first.findViewById<TextView>(R.id.nameText).text.toString())
    }

    @Test
    fun notTheDefaultSmsAppAsksForTheRoleAndContinueRequestsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(request)
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
        assertEquals(RoleManager.ROLE_SMS, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
    }

    @Test
    fun theDefaultSmsAppIsNotAskedAgain() {
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
