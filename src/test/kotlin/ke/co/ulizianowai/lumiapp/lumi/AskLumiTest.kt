package ke.co.ulizianowai.lumiapp.lumi

import LumiServer
import android.graphics.Typeface
import android.telephony.SmsManager
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import ke.co.ulizianowai.lumiapp.R
import ke.co.ulizianowai.lumiapp.settings.AppPreferences
import ke.co.ulizianowai.lumiapp.settings.LumiSendMode
import ke.co.ulizianowai.lumiapp.waitUntil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AskLumiTest : LumiHost() {

    @Test
    fun asksBySmsToTheShortcodeAsLumiWithoutEmoji() {
        val thread = openLumi(online = false)
        thread.send("Habari \uD83D\uDC4B bei ya mahindi leo?")

        val sent = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("20028", sent.destinationAddress)
        assertEquals("Lumi Habari bei ya mahindi leo?", sent.text)
        assertEquals("Habari \uD83D\uDC4B bei ya mahindi leo?", thread.bubbles().last())
    }

    @Test
    fun asksOverDataAndShowsTheRenderedAnswerWithSourcesAndPreview() {
        AppPreferences.setLumiSendMode(app, LumiSendMode.DATA)
        val thread = openLumi()
        thread.send("What does https://company.example/kilimo-bora-guide say about maize?")
        thread.awaitBubble { it.startsWith("You asked:") }

        val list = thread.requireView().findViewById<RecyclerView>(R.id.messageList)
        val answer = list.rows().last()
        val text = answer.findViewById<TextView>(R.id.messageText).text as Spanned
        assertFalse(text.contains("**"))
        assertTrue(text.getSpans(0, text.length, StyleSpan::class.java).any { it.style == Typeface.BOLD })
        val chips = answer.findViewById<ChipGroup>(R.id.sourcesChipGroup)
        assertEquals("Kilimo Bora Guide | company.example", (chips.getChildAt(0) as Chip).text.toString())
        waitUntil { list.rows().last().findViewById<View>(R.id.linkPreview).isVisible }
        assertEquals("Kilimo Bora Guide | company.example", list.rows().last().text(R.id.linkPreviewTitle))
        assertEquals("What does https://company.example/kilimo-bora-guide say about maize?", thread.bubbles().first())
    }

    @Test
    fun aServerErrorFallsBackToSmsWithItsReason() {
        AppPreferences.setLumiSendMode(app, LumiSendMode.DATA)
        val thread = openLumi()
        LumiServer.accounts.clear()
        thread.send("Mvua itanyesha kesho Nakuru?")

        waitUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Couldn't send over data (Please sign in.). Sending by SMS instead.", ShadowToast.getTextOfLatestToast())
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("Lumi Mvua itanyesha kesho Nakuru?", sent.text)
        assertEquals(listOf("Mvua itanyesha kesho Nakuru?"), thread.bubbles())
    }
}
