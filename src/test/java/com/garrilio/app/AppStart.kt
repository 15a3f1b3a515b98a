/*
 * Starts MainActivity under Robolectric with TestMail's GreenMail and an UpdateServer serving a
 * scratch release folder, then prints every text and content description on the first screen once
 * the UI is idle. The update URL is set only inside the use block, so the server is open for as
 * long as the app may read it, and the mail server is stopped only after the update server has
 * closed.
 */
package com.garrilio.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import com.garrilio.app.ui.MainActivity
import com.garrilio.stubs.UpdateServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): MainActivity under Robolectric with the real App, GreenMail and the update stand-in up;
 * prints what the first screen shows. Not a test: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val mail = TestMail()
        val release = File("target/start-release").apply { mkdirs() }
        File(release, "garrilio-1.0.2.2.apk").writeText("the installed build")
        File(release, "release.json").writeText("""{"versionCode": 1000202, "versionName": "1.0.2.2", "settings": {}}""")
        UpdateServer(release).use { server ->
            System.setProperty("garrilio.updateUrl", server.url)
            compose.waitForIdle()
            println("GreenMail on 127.0.0.1 (IMAP 3143, SMTP 3025); update stand-in at ${server.url}")
            // A matcher that accepts every node, read from the unmerged tree, reports each node on
            // its own, so text inside a merged button still appears.
            val nodes = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            println("The first screen shows:")
            // Each node adds its Text entries and then its content descriptions; orEmpty turns a
            // missing property into an empty list, so nodes with neither add nothing.
            nodes.flatMap { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }.forEach { println("  $it") }
        }
        mail.stop()
    }
}
