/*
 * Drives MainActivity through Compose semantics on a first run. It waits for the add-account form,
 * types the test server, address and app password, presses the clickable Add account node, and
 * waits until the subject delivered to GreenMail appears in the list.
 */
package com.garrilio.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.garrilio.app.TestMail
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var mail: TestMail

    @Before fun start() { mail = TestMail() }
    // The activity (and its view model's work) ends before the mail server and the cache it uses.
    @After fun stop() { compose.activityRule.scenario.close(); mail.stop() }

    @Test fun firstRunAddsAnAccountAndListsItsInbox() {
        mail.user("me@example.com")
        mail.deliver("me@example.com", "Hello from GreenMail")
        // The accounts are read in the background; until then a spinner shows.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Test server (optional)")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Test server (optional)").performTextInput("127.0.0.1")
        compose.onNodeWithText("Email").performTextInput("me@example.com")
        compose.onNodeWithText("App password").performTextInput(TestMail.PASSWORD)
        // Requiring a click action picks the button, not other text that reads "Add account".
        compose.onNode(hasText("Add account") and hasClickAction()).performClick()
        // Adding the account and fetching the inbox run over real sockets, so the wait is
        // generous.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("Hello from GreenMail")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
