/*
 * Robolectric tests of how MainActivity starts. The inbox lists the Lumi row first. A prompt for
 * the default-SMS role appears only while the role is not held, and its positive button starts the
 * system role request.
 */
package ke.co.ulizianowai.lumiapp

import android.app.role.RoleManager
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppHost() {

    @Before
    fun startTheServer() = TestServer.reset()

    @Test
    fun startsToTheInboxWithUlizaLumiFirst() {
        val activity = launch().get()
        idle()

        val first = activity.findViewById<RecyclerView>(R.id.conversationList).rows()[0]
        assertEquals("Uliza Lumi", first.text(R.id.nameText))
    }

    @Test
    fun notTheDefaultSmsAppAsksForTheRoleAndContinueRequestsIt() {
        val activity = launch().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // This is null if the button started nothing for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(request)
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
        assertEquals(RoleManager.ROLE_SMS, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
    }

    @Test
    fun theDefaultSmsAppIsNotAskedAgain() {
        // The role is granted before launch so that the start-up check sees it. Resetting
        // ShadowDialog drops dialogs from earlier tests, so a null latest dialog means this launch
        // showed none.
        holdSmsRole()
        ShadowDialog.reset()
        launch()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
