/*
 * Shows one mail message on its own screen. The body is loaded through the view model and drawn
 * either as HTML in a locked-down WebView or as selectable text, with actions for replying,
 * flagging, moving, blocking the sender and handling attachments. MessageScreen keeps all
 * screen-local state in remembered Compose state holders and hands them to helper composables and
 * action objects, which flip them to open dialogs or trigger reloads. Body loading runs in an
 * effect keyed on a retry counter, so raising the counter loads the body again. Saving an
 * attachment spans the document picker: the picker's callback reads and clears pendingSave, so it
 * must be set before the picker is launched.
 */
package com.garrilio.app.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garrilio.app.R
import com.garrilio.app.data.MessageEntity
import com.garrilio.app.mail.AttachmentInfo
import com.garrilio.app.mail.Body
import java.util.concurrent.CancellationException

/**
 * Top-level screen for a single message. It is driven by the header entity passed in and by the
 * view model for every load and action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageScreen(vm: MainViewModel, header: MessageEntity) {
    // Keyed on the account so the folders flow is built again only when the account changes, not
    // on every recomposition, which would restart collection.
    val foldersFlow = remember(header.accountId) { vm.foldersFor(header.accountId) }
    val folders by foldersFlow.collectAsStateWithLifecycle(emptyList())
    // Local flag state, seeded from the header on first composition only, and passed to the top
    // bar actions so they can toggle it.
    val flagged = remember { mutableStateOf(header.flagged) }
    val body = remember { mutableStateOf<Body?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Retry counter. Its value is the key of the loading effect, so any change reruns the load.
    val attempt = remember { mutableStateOf(0) }
    // Starts from the view model's picture preference. The Load images button can switch it on for
    // this message only.
    val showImages = remember { mutableStateOf(vm.showPictures) }
    val showMenu = remember { mutableStateOf(false) }
    val showMove = remember { mutableStateOf(false) }
    val confirmBlock = remember { mutableStateOf(false) }
    val savingAttachment = remember { mutableStateOf<AttachmentInfo?>(null) }
    // The picker callback receives only a URI, so the chosen attachment has to be kept here across
    // the launch.
    val pendingSave = remember { mutableStateOf<AttachmentInfo?>(null) }
    // Single-element list for view-model calls that take a batch of messages.
    val one = listOf(header)
    val currentFolder = folders.firstOrNull { it.fullName == header.folder }
    // Falls back to "INBOX" when the folder list has no matching entry but the raw folder name is
    // INBOX, for example before folders have loaded. Otherwise the role is null and is passed on
    // as an empty string.
    val role = currentFolder?.role ?: if (header.folder == "INBOX") "INBOX" else null
    val close: () -> Unit = { vm.pop() }
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val a = pendingSave.value
        // Cleared before use so a later picker result can never reuse an attachment from an
        // earlier request. A cancelled picker delivers a null URI and saves nothing.
        pendingSave.value = null
        if (uri != null && a != null) vm.saveAttachment(header, a, uri)
    }
    // Runs on first composition with attempt 0 and again after each retry.
    LaunchedEffect(attempt.value) {
        // Clearing the error while body is still null makes the spinner show during a retry.
        error.value = null
        try {
            body.value = vm.loadBody(header)
            // Marked seen only after the body has loaded, and only if the header says the message
            // is unread.
            if (!header.seen) vm.markSeen(one, true)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or starting a new attempt
            // cancels the load instead of showing an error.
            throw e
        } catch (e: Throwable) {
            error.value = friendly(e)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { CloseButtonContent(close)() },
                actions = {
                    TopBarActions(role.orEmpty(), vm, one, close, flagged, showMenu, header, showMove, confirmBlock, folders)
                },
                colors = appBarColors()
            )
        },
        bottomBar = {
            val bodyValue = body.value
            if (bodyValue != null) {
                // The reply bar appears only once a body exists, since ReplyActions needs it.
                Surface(tonalElevation = 3.dp) {
                    ReplyActions(vm, header, bodyValue)
                }
            }
        }
    ) { pad ->
        Column(modifier = Modifier.padding(pad).fillMaxSize()) {
            SelectionContainer { MessageSubject(header) }
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Blank display names fall back to the address for the avatar.
                val name = header.fromName.ifBlank { header.fromAddress }
                Avatar(name, header.fromAddress)
                Spacer(Modifier.width(12.dp))
                SelectionContainer(modifier = Modifier.weight(1f)) { MessageHeaderContent(header)() }
            }
            val bodyValue = body.value
            if (bodyValue != null && bodyValue.attachments.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier.padding(top = 8.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = AttachmentItems(bodyValue, savingAttachment),
                )
            }
            // Offered only for HTML bodies that contain an img tag, matched case-insensitively (so
            // "<IMG" counts), and only while images are still blocked.
            if (bodyValue?.html != null && !showImages.value && bodyValue.html.contains("<img", true)) {
                TextButton(onClick = ShowImagesAction(showImages), Modifier.padding(horizontal = 8.dp)) {
                    Text("Load images")
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.outlineVariant
            )
            // weight(1f) gives the body area all the height left below the header rows.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                val errorValue = error.value
                // An error takes precedence over the spinner and the content. Retry goes through
                // AttemptIncrement on the retry counter.
                if (errorValue != null) {
                    Column(Modifier.padding(24.dp)) {
                        Text(errorValue, color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = AttemptIncrement(attempt)) { Text("Retry") }
                    }
                } else if (bodyValue == null) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                } else {
                    val html = bodyValue.html
                    if (html != null) {
                        // HTML bodies go to the WebView. Bodies without HTML are shown as
                        // selectable text.
                        HtmlBody(html, showImages.value, ComposeCallback(vm))
                    } else {
                        SelectionContainer { MessageBodyContent(bodyValue)() }
                    }
                }
            }
        }
    }

    // The dialog is open while an attachment is selected. Both buttons receive the holder along
    // with the attachment.
    val attachmentValue = savingAttachment.value
    if (attachmentValue != null) {
        AlertDialog(
            onDismissRequest = { savingAttachment.value = null },
            title = { Text(attachmentValue.name) },
            text = { Text("${sizeText(attachmentValue.size)} · ${attachmentValue.mime}") },
            confirmButton = {
                TextButton(onClick = AttachmentOpenAction(vm, header, attachmentValue, savingAttachment)) { Text("Open") }
            },
            dismissButton = {
                TextButton(onClick = AttachmentSaveAction(attachmentValue, saveLauncher, savingAttachment, pendingSave)) { Text("Save") }
            }
        )
    }
    if (showMove.value) {
        // The current folder is left out of the choices. The dialog is closed before the move, and
        // close is passed along to the view model.
        FolderPickerDialog(
            folders = folders.filter { it.fullName != header.folder },
            onPick = { f ->
                showMove.value = false
                vm.moveTo(one, f, close)
            },
            onDismiss = { showMove.value = false }
        )
    }
    // Blocking asks for confirmation first. The dialog text describes the effect: hiding and
    // marking seen future mail from the address.
    if (confirmBlock.value) {
        AlertDialog(
            onDismissRequest = { confirmBlock.value = false },
            title = { Text("Block ${header.fromAddress}?") },
            text = { Text("Future messages from this address will be hidden and marked as seen.") },
            confirmButton = { TextButton(onClick = BlockSenderAction(vm, header, close, confirmBlock)) { Text("Block") } },
            dismissButton = { TextButton(onClick = DismissConfirmBlockAction(confirmBlock)) { Text("Cancel") } }
        )
    }
}

/**
 * Wraps the message HTML in a page with a viewport tag and CSS that limits images and tables to
 * the screen width. It then shows the page in a WebView that runs no scripts and has file and
 * content access turned off.
 */
@Composable
private fun HtmlBody(html: String, showImages: Boolean, onMailto: (String) -> Unit) {
    // Keyed on html so the wrapper string is rebuilt only when the message HTML changes.
    val wrapped = remember(html) {
        "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<style>body{margin:14px;word-wrap:break-word;font-family:sans-serif;" +
            "line-height:1.45}img{max-width:100%;height:auto}table{max-width:100%}</style>" +
            "</head><body>$html</body></html>"
    }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                setBackgroundColor(android.graphics.Color.WHITE)
                // JavaScript, file access and content access stay off for mail content.
                settings.javaScriptEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                // Pinch zoom is allowed without showing on-screen zoom buttons.
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                // Together with a wide viewport, this makes the page start zoomed out to fit its
                // width.
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                // Link handling is given to HtmlBodyWebViewClient, which receives the mailto
                // callback.
                webViewClient = HtmlBodyWebViewClient(onMailto)
            }
        },
        update = { wv ->
            // Reload only when the page or the image setting changes
            val key = wrapped.hashCode().toString() + ":" + showImages
            if (wv.tag != key) {
                // The tag holds the last loaded key, for example "<hash>:false". Recompositions
                // that change neither value skip the reload.
                wv.tag = key
                // Set before loading so remote images stay blocked unless showImages is true.
                // Turning images on changes the key, so the page reloads with network loads
                // allowed.
                wv.settings.blockNetworkLoads = !showImages
                // Loaded with a null base URL and UTF-8, straight from the wrapped string.
                wv.loadDataWithBaseURL(null, wrapped, "text/html", "UTF-8", null)
            }
        }
    )
}

/**
 * Tonal button with an 18dp drawable icon, given as a resource id, and a single-line label. Its
 * narrow horizontal padding helps several buttons fit in one row.
 */
@Composable
internal fun ActionButton(text: String, icon: Int, modifier: Modifier, onClick: () -> Unit) {
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 8.dp)
    ) {
        Icon(painterResource(icon), null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, maxLines = 1)
    }
}

/**
 * Uses 1024-based units. Megabytes get one decimal place through the default locale, so 1572864
 * gives "1.5 MB". Kilobytes use integer division, so 1536 gives "1 KB". Anything below 1024 is
 * shown in bytes, for example "500 B".
 */
fun sizeText(bytes: Int): String = when {
    bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}
