/*
 * Shows an editable mail form seeded from a Draft, keeping each field in its own remembered state
 * so edits survive recomposition. The send action, the save-draft menu item and the leave dialog
 * all turn these states back into a Draft through currentDraft. The back icon and system back both
 * run one leave lambda. It compares the fields with the opening draft and then either pops the
 * screen through the view model or raises a confirmation dialog. Documents picked with the system
 * picker are passed, with the mutable attachment list, to importPickedUris in a coroutine.
 */
package com.garrilio.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garrilio.app.R
import com.garrilio.app.mail.OutAttachment
import kotlinx.coroutines.launch

/**
 * Compose / reply form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposeScreen(vm: MainViewModel, draft: Draft) {
    // Until accounts are available the value can be null, and the From line below treats null as
    // an empty list.
    val accounts by vm.accounts.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // remember has no key here, so if a different draft arrives while the screen stays composed,
    // fields already in state are not reset from it.
    val from = remember { mutableStateOf(draft.accountId) }
    val to = remember { mutableStateOf(draft.to) }
    val cc = remember { mutableStateOf(draft.cc) }
    val bcc = remember { mutableStateOf(draft.bcc) }
    val subject = remember { mutableStateOf(draft.subject) }
    val body = remember { mutableStateOf(draft.body) }
    // A snapshot state list, so adding or removing an attachment recomposes the rows below and
    // changes the size used by the changed check.
    val attachments = remember { draft.attachments.toMutableStateList() }
    // Cc and Bcc start visible only if the draft already has non-blank text in either of them.
    val showCc = remember { mutableStateOf(draft.cc.isNotBlank() || draft.bcc.isNotBlank()) }
    val fromMenu = remember { mutableStateOf(false) }
    // Delegated with by, unlike its neighbours, so the menu flag is read and written without
    // .value.
    var menu by remember { mutableStateOf(false) }
    // Set by leave when the form has edits; while true the AlertDialog at the end of this function
    // is shown.
    val confirmLeave = remember { mutableStateOf(false) }

    // Leaving asks first only when the form differs from the draft it was opened with.
    val changed = to.value != draft.to || cc.value != draft.cc || bcc.value != draft.bcc ||
        subject.value != draft.subject || body.value != draft.body || attachments.size != draft.attachments.size
    // The lambda is rebuilt on each recomposition, so it sees the changed value from the latest
    // one.
    val leave: () -> Unit = { if (changed) { confirmLeave.value = true } else { vm.pop() } }
    // Routes system back through the same check as the toolbar back icon while this screen is
    // composed.
    BackHandler { leave() }

    // The callback runs the import in the composition's scope, so the import is cancelled if this
    // screen leaves composition.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch { importPickedUris(uris, attachments, vm) }
    }

    // Shared by To, Cc and Bcc so all three fields get an email keyboard.
    val keys = KeyboardOptions(keyboardType = KeyboardType.Email)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(draft.subject.ifBlank { "Compose" }, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = leave) { Icon(painterResource(R.drawable.ic_back), "Back") }
                },
                actions = {
                    IconButton(onClick = {
                        picker.launch(arrayOf("image/*", "application/pdf"))
                    }) { Icon(painterResource(R.drawable.ic_attach), "Attach image or PDF") }
                    IconButton(onClick = {
                        vm.send(currentDraft(draft, attachments, from.value, to.value, cc.value, bcc.value, subject.value, body.value))
                    }) { Icon(painterResource(R.drawable.ic_send), "Send") }
                    Box {
                        IconButton(onClick = { menu = true }) { Icon(painterResource(R.drawable.ic_more), "More") }
                        // Tapping outside or choosing the item both clear menu, which closes the
                        // dropdown.
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // Saving from here leaves the screen open, unlike the Save draft
                            // button in the leave dialog.
                            DropdownMenuItem(
                                text = { Text("Save draft") },
                                onClick = {
                                    menu = false
                                    vm.saveDraft(currentDraft(draft, attachments, from.value, to.value, cc.value, bcc.value, subject.value, body.value))
                                },
                            )
                        }
                    }
                },
                colors = appBarColors(),
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            // If from.value matches no account, for example before accounts load, email is empty
            // and the label reads just "From: ".
            val list = accounts ?: emptyList()
            val email = list.find { it.id == from.value }?.email ?: ""
            // With more than one account, tapping the From line opens the account list.
            Box {
                // With two or more accounts the label gets a ▾ marker and becomes clickable; with
                // one or none, clicks are disabled.
                Text(
                    "From: $email" + if (list.size > 1) "  ▾" else "",
                    modifier = Modifier.fillMaxWidth().clickable(enabled = list.size > 1) { fromMenu.value = true }
                        .padding(horizontal = 4.dp, vertical = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Placed in the same Box as the label so the menu is anchored to the From line.
                DropdownMenu(expanded = fromMenu.value, onDismissRequest = { fromMenu.value = false }) {
                    AccountDropdownItems(list, from, fromMenu)
                }
            }
            // The trailing CcToggle receives showCc, which controls whether the Cc and Bcc fields
            // below appear.
            OutlinedTextField(
                to.value, ToChanged(to), Modifier.fillMaxWidth(),
                label = { Text("To") },
                trailingIcon = { CcToggle(showCc) },
                keyboardOptions = keys, singleLine = true,
            )
            // Hiding these fields only removes them from the screen; cc and bcc keep their text
            // and still go into the draft on send or save.
            if (showCc.value) {
                OutlinedTextField(
                    cc.value, CcChanged(cc), Modifier.fillMaxWidth(),
                    label = { Text("Cc") }, keyboardOptions = keys, singleLine = true,
                )
                OutlinedTextField(
                    bcc.value, BccChanged(bcc), Modifier.fillMaxWidth(),
                    label = { Text("Bcc") }, keyboardOptions = keys, singleLine = true,
                )
            }
            // The hint applies to every address field above, whether or not Cc and Bcc are shown.
            Text(
                "Separate several addresses with commas.", Modifier.padding(start = 4.dp, top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // Sentence capitalization without singleLine removed would let Enter add a line, so
            // the subject stays on one line.
            OutlinedTextField(
                subject.value, SubjectChanged(subject), Modifier.fillMaxWidth(),
                label = { Text("Subject") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                ),
                singleLine = true,
            )
            // Rows are drawn in list order with no keys, so removing one attachment shifts the
            // rows after it.
            attachments.forEach { a ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painterResource(R.drawable.ic_attach), null, Modifier.padding(start = 4.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The size comes from the file's length on each recomposition and is converted
                    // to Int before formatting.
                    Text(
                        "${a.name} (${sizeText(a.file.length().toInt())})",
                        Modifier.weight(1f).padding(start = 8.dp), maxLines = 1,
                    )
                    // Each row builds its own removal handler from the shared list and that row's
                    // attachment.
                    IconButton(onClick = RemoveAttachment(attachments, a)) {
                        Icon(painterResource(R.drawable.ic_close), "Remove attachment")
                    }
                }
            }
            // Multi-line with a minimum height of 260dp, so an empty message still shows a large
            // typing area.
            OutlinedTextField(
                body.value, BodyChanged(body), Modifier.fillMaxWidth().heightIn(min = 260.dp).padding(top = 4.dp, bottom = 24.dp),
                label = { Text("Message") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            )
        }
    }
    // Drawn after the Scaffold, so the dialog appears over the form; dismissing it only clears
    // confirmLeave and keeps the screen open.
    if (confirmLeave.value) {
        // Save draft hands every field state to SaveAndLeave so it can build the current draft,
        // while Discard gets only the view model and the dialog flag.
        AlertDialog(
            onDismissRequest = { confirmLeave.value = false },
            confirmButton = {
                TextButton(
                    onClick = SaveAndLeave(vm, confirmLeave, draft, attachments, from, to, cc, bcc, subject, body),
                ) { Text("Save draft") }
            },
            dismissButton = {
                TextButton(onClick = LeaveScreen(vm, confirmLeave)) { Text("Discard") }
            },
            title = { Text("Unsent mail") },
            text = { Text("Save it as a draft before leaving?") },
        )
    }
}

/**
 * The draft as currently filled in on the form.
 */
internal fun currentDraft(
    draft: Draft,
    attachments: List<OutAttachment>,
    accountId: Long, to: String, cc: String, bcc: String, subject: String, body: String,
) = draft.copy(
    accountId = accountId, to = to, cc = cc, bcc = bcc,
    subject = subject, body = body, attachments = attachments.toList(),
)
