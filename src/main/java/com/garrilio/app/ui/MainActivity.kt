/*
 * Hosts a Compose UI that picks what to show from view-model state: a spinner while the account
 * list is null, the add-account screen when it is empty, and otherwise the screen on top of the
 * view model's stack. Links with the mailto scheme, at first launch or in later intents, go to the
 * view model. Messages from the view model's snack flow appear in a snackbar host, and a progress
 * bar overlays everything while the view model is busy. On API 33 and up, notification permission
 * is requested once accounts exist.
 */
package com.garrilio.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.collectLatest

class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A mailto: link from another app opens the composer, once.
        if (savedInstanceState == null) intent?.data?.takeIf { it.scheme == "mailto" }?.let { vm.handleMailto(it) }
        enableEdgeToEdge()
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) { Root(vm) }
            }
        }
    }

    /**
     * Handles a mailto link sent while the activity is running; every new intent is a new request,
     * so no saved-state check is needed.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        intent.data?.takeIf { it.scheme == "mailto" }?.let { vm.handleMailto(it) }
    }
}

@Composable
fun Root(vm: MainViewModel) {
    val accounts by vm.accounts.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    // With collectLatest, a new message cancels the wait on the current showSnackbar, so newer
    // messages replace older ones.
    LaunchedEffect(Unit) { vm.snack.collectLatest { snack.showSnackbar(it) } }

    Box(Modifier.fillMaxSize()) {
        when {
            accounts == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            // The delegated property can't be smart-cast, so !! is needed even though null was
            // ruled out on the line above.
            accounts!!.isEmpty() -> AddAccountScreen(vm, firstRun = true)
            else -> {
                AskForNotifications()
                // Enabled only above one screen, so on the root screen back falls through to the
                // system's default behaviour.
                BackHandler(vm.stack.size > 1) { vm.pop() }
                // last() throws on an empty stack, so this relies on the stack always holding at
                // least one screen.
                val top = vm.stack.last()
                // Keying by screen discards remembered state when the top screen changes, instead
                // of handing it to the next screen.
                key(top) {
                    when (top) {
                        Screen.Mailbox -> MailboxScreen(vm)
                        Screen.AddAccount -> AddAccountScreen(vm, firstRun = false)
                        Screen.Settings -> SettingsScreen(vm)
                        Screen.Search -> SearchScreen(vm)
                        is Screen.Message -> MessageScreen(vm, top.header)
                        is Screen.Compose -> ComposeScreen(vm, top.draft)
                        else -> {}
                    }
                }
            }
        }

        // Drawn after the content in the Box, so it overlays the screen.
        if (vm.busy) LinearProgressIndicator(
            Modifier.fillMaxWidth().align(Alignment.TopCenter),
            color = Color.White, trackColor = Color.White.copy(0.25f),
        )
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp))
    }
}

@Composable
private fun AskForNotifications() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions return before
    // any launcher is registered.
    if (Build.VERSION.SDK_INT < 33) return
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {}
    // Runs once each time this enters composition, so a denied request is asked again only if it
    // leaves and re-enters.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
