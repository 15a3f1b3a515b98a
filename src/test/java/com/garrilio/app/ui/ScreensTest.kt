/*
 * Drives MainActivity through Compose semantics and checks the results on the GreenMail server and
 * in the local database. Most tests follow the same steps: deliver mail, add the account, wait for
 * the list, then tap, long-press or type. Waiting comes in two forms. waitFor polls the semantics
 * tree for a node to appear or vanish, while until idles the main thread between checks so that
 * work started by a tap can finish before server or row state is read. Picker and viewer intents
 * are answered through Robolectric shadows of the activity and the application.
 */
package com.garrilio.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.core.content.FileProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.garrilio.app.TestMail
import com.icegreen.greenmail.util.GreenMailUtil
import jakarta.mail.Flags
import jakarta.mail.Multipart
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The mailbox, message and settings screens through MainActivity, against GreenMail. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * The rule launches MainActivity before each test; stop closes its scenario explicitly so the
     * activity ends before the mail server stops.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val me = "me@example.com"
    private lateinit var mail: TestMail

    /**
     * A new TestMail with this one user is built before every test, so no messages or accounts
     * carry over between tests.
     */
    @Before fun start() { mail = TestMail().apply { user(me) } }
    // The activity (and its view model's work) ends before the mail server and the cache it uses.
    @After fun stop() { compose.activityRule.scenario.close(); mail.stop() }

    /**
     * Polls for up to 20 seconds until the presence of any matching node equals shown, so shown =
     * false waits for a node to disappear. The unmerged tree lets child nodes match directly
     * instead of only their merged parents.
     */
    private fun waitFor(matcher: SemanticsMatcher, shown: Boolean = true) = compose.waitUntil(20_000) {
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() == shown
    }

    /** Waits for [condition], letting the main thread run the view model's work in between. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Uses substring matching, so "data.csv (" finds the chip whatever size text follows.
     */
    private fun waitFor(text: String) = waitFor(hasText(text, substring = true))

    /** Adds the account once [subject] is in its inbox, and waits for the list to show it. */
    private fun inbox(subject: String): Long {
        // The message is delivered before the account is added, so it is already there when the
        // account first loads. The returned id is what later tests use to read that account's
        // rows.
        mail.deliver(me, subject)
        return runBlocking { mail.account(me) }.also { waitFor(hasText(subject)) }
    }

    /**
     * single() throws unless the server inbox holds exactly one message, so this only suits tests
     * that deliver one mail.
     */
    private fun serverFlag(flag: Flags.Flag) = mail.folder(me).messages.single().isSet(flag)

    @Test fun longPressSelectsAndDeleteRemoves() {
        inbox("Doomed")
        // A long press enters selection mode, which shows the count and the Move action before
        // Delete is tapped.
        compose.onNodeWithText("Doomed").performTouchInput { longClick() }
        compose.onNodeWithText("1 selected").assertExists()
        compose.onNodeWithText("Move").assertExists()
        compose.onNodeWithContentDescription("Delete").performClick()
        waitFor(hasText("Doomed"), shown = false)
        // The server-side move is not visible in the semantics tree, so this waits with until
        // instead. The message must end up in Trash, not be expunged.
        until { mail.serverSubjects(me).isEmpty() }
        assertEquals(listOf("Doomed"), mail.serverSubjects(me, "Trash"))
    }

    @Test fun openingShowsTheBodyAndMarksSeen() {
        val id = inbox("Greeting")
        compose.onNodeWithText("Greeting").performClick()
        waitFor("Hello")
        compose.onNodeWithText("To: $me").assertExists()
        // Both the server's SEEN flag and the cached row's seen field must be set; marking only
        // one side keeps this wait from passing.
        until { serverFlag(Flags.Flag.SEEN) && runBlocking { mail.rows(id).single().seen } }
    }

    @Test fun starFromTheList() {
        inbox("Shiny")
        // The star flips its description from "Add star" to "Remove star", and the server copy
        // must gain FLAGGED.
        compose.onNodeWithContentDescription("Add star").performClick()
        waitFor(hasContentDescription("Remove star"))
        until { serverFlag(Flags.Flag.FLAGGED) }
    }

    /** Opens a message carrying data.csv ("a,b") and taps its attachment chip. */
    private fun openReportAttachment() {
        // The raw MIME text has a text/plain part and one text/csv attachment whose body is a,b.
        // It is appended with empty Flags.
        mail.folder(me).appendMessage(GreenMailUtil.newMimeMessage(
            "From: friend@example.com\r\nTo: $me\r\nSubject: Report\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n" +
                "--b\r\nContent-Type: text/plain\r\n\r\nSee the file\r\n--b\r\nContent-Type: text/csv\r\n" +
                "Content-Disposition: attachment; filename=data.csv\r\n\r\na,b\r\n--b--\r\n"), Flags(), Date())
        // The account is added directly rather than through inbox, because this message was
        // appended by hand instead of through deliver.
        runBlocking { mail.account(me) }
        waitFor(hasText("Report"))
        compose.onNodeWithText("Report").performClick()
        waitFor("data.csv (")
        compose.onNodeWithText("data.csv (", substring = true).performClick()
    }

    /** Answers the picker the screen just started, as the system's document UI would. */
    private fun pick(uri: Uri) = shadowOf(compose.activity).run {
        // Takes the last intent the activity started for a result and returns RESULT_OK with the
        // uri as data; it fails if no such start happened.
        receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun attachmentChipOpensThroughTheFileProvider() {
        openReportAttachment()
        // The queue is cleared first so the intent read below can only come from the Open tap.
        val app = shadowOf(compose.activity.application).apply { clearNextStartedActivities() }
        compose.onNodeWithText("Open").performClick()
        until { app.peekNextStartedActivity() != null }
        val viewer = app.nextStartedActivity
        // The viewer intent must carry the attachment's MIME type and a content uri under the
        // app's FileProvider authority.
        assertEquals("text/csv", viewer.type)
        assertEquals("com.garrilio.app.files", viewer.data!!.authority)
        // file_paths.xml serves the cache's attachments/ folder under the name "attachments".
        assertEquals("a,b", File(compose.activity.cacheDir, viewer.data!!.path!!).readText())

        // Once activity checks are on, the same start has no handler, and the screen must report
        // this with the message awaited below.
        app.checkActivities(true) // now no app can view it
        // Tapping the chip again brings back the Open action for the retry.
        compose.onNodeWithText("data.csv (", substring = true).performClick()
        compose.onNodeWithText("Open").performClick()
        waitFor("No app on this phone can open that kind of file. Use Save instead.")
    }

    @Test fun saveWritesTheAttachmentToTheChosenDocument() {
        openReportAttachment()
        compose.onNodeWithText("Save").performClick()
        // The target is a file uri in filesDir; the screen must write the attachment's bytes
        // through it.
        val chosen = File(compose.activity.filesDir, "chosen.csv")
        pick(Uri.fromFile(chosen))
        waitFor("Saved data.csv")
        assertEquals("a,b", chosen.readText())
    }

    @Test fun aPickedFileIsAttachedAndSent() {
        inbox("Hi")
        compose.onNodeWithContentDescription("Compose", useUnmergedTree = true).performClick()
        // The file goes under the cache's attachments/ folder so FileProvider can build a content
        // uri for it. "%PDF-1.4" is 8 characters, which gives the "8 B" size expected on the chip.
        val file = File(compose.activity.cacheDir, "attachments/picked/notes.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
        compose.onNodeWithContentDescription("Attach image or PDF").performClick()
        pick(FileProvider.getUriForFile(compose.activity, "com.garrilio.app.files", file))
        waitFor("notes.pdf (8 B)")
        compose.onNodeWithText("To").performTextInput("ann@example.com")
        compose.onNodeWithContentDescription("Send").performClick()
        // Keeps only the received messages whose single recipient is ann; single() throws for any
        // message with several recipients.
        val sent = { mail.greenMail.receivedMessages.filter { it.allRecipients.single().toString() == "ann@example.com" } }
        until { sent().isNotEmpty() }
        // The attachment is read as body part 1, after the text part. Its content type is compared
        // without parameters and in lowercase.
        val part = (sent().single().content as Multipart).getBodyPart(1)
        assertEquals(listOf("notes.pdf", "application/pdf", "%PDF-1.4"),
            listOf(part.fileName, part.contentType.substringBefore(';').lowercase(), part.inputStream.reader().readText()))
    }

    @Test fun settingsRefusesANonAddressAndRemovesAnAccount() {
        val id = inbox("Kept")
        compose.onNodeWithContentDescription("Menu").performClick()
        // Swipes the drawer's scrollable list, found by its MAILBOXES header, so the Settings
        // entry can be reached.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("MAILBOXES"))).performTouchInput { swipeUp() }
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Block an address").performClick()
        compose.onNodeWithText("Email address").performTextInput("nobody")
        compose.onNodeWithText("Block").performClick()
        waitFor("That is not an email address")

        compose.onNodeWithText("Remove").performClick()
        // While the confirmation is open, two nodes read Remove; requiring a dialog ancestor picks
        // the confirming button.
        compose.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        waitFor("App password")
        // Both the accounts table and the removed account's rows must now be empty.
        assertEquals(emptyList<Any>(), runBlocking { mail.repo.db.accounts().all() + mail.rows(id) })
    }

    @Test fun asksForNotificationsOnceThereIsAnAccount() {
        val activity = shadowOf(compose.activity)
        // Lets the first screen settle, so any permission request it would make has already
        // happened before the null check.
        compose.waitForIdle()
        assertNull(activity.lastRequestedPermission) // not on the first-run screen
        inbox("Hi")
        // Keeps the request made after the account appears, so later navigation can be compared
        // against that same object.
        val asked = activity.lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        compose.onNodeWithText("Hi").performClick()
        compose.onNodeWithContentDescription("Close").performClick()
        waitFor(hasText("Inbox"))
        // assertSame shows that opening and closing a message started no new permission request.
        assertSame(asked, activity.lastRequestedPermission)
    }

    @Test fun searchFromTheMailboxBarOpensAResult() {
        // This message is only in All Mail, so the inbox list shows just Other and this one can
        // only be reached through search.
        mail.deliver(me, "Invoice", minutesAgo = 1, folder = "All Mail")
        inbox("Other")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNodeWithText("Search mail").performTextInput("Nothingmatches")
        compose.onNodeWithContentDescription("Search").performClick()
        waitFor("No results")
        // The field is found by its typed text in order to clear it, and then again by its label
        // once it is empty.
        compose.onNodeWithText("Nothingmatches").performTextClearance()
        compose.onNodeWithText("Search mail").performTextInput("Invoice")
        compose.onNodeWithContentDescription("Search").performClick()
        waitFor("friend@example.com") // the result row's sender
        compose.onNodeWithText("friend@example.com").performClick()
        waitFor("Hello")
    }

    @Test fun aMailtoLinkFromAnotherAppOpensTheComposer() {
        inbox("Hi")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:ann@example.com?subject=Lunch"))
        // Delivered as a new intent to the running activity on the UI thread. The composer must
        // take both the subject and the recipient from the mailto uri.
        compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, link) }
        waitFor("Lunch")
        compose.onNodeWithText("ann@example.com").assertExists()
    }
}
