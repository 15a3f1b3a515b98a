package com.garrilio.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garrilio.app.data.AccountEntity

/** Mailboxes (add, remove), blocked senders (block, unblock) and updates. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: MainViewModel) {
    val accounts by vm.accounts.collectAsStateWithLifecycle()
    val blocked by vm.blocked.collectAsStateWithLifecycle()
    val removing = remember { mutableStateOf<AccountEntity?>(null) }
    val addBlock = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Settings") }, navigationIcon = { SettingsBackButton(vm) }, colors = appBarColors())
        },
    ) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize()) {
            item { SectionTitle("Mailboxes") }
            items(accounts.orEmpty(), key = { it.SettingsAccountKey() }) { a ->
                Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(a.email)
                        if (a.displayName.isNotBlank()) {
                            Text(a.displayName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    TextButton(onClick = { SetRemovingAccountAction(a, removing)() }) { Text("Remove") }
                }
            }
            item { with(SettingsHeaderItem(vm)) { invoke() } }
            items(blocked, key = { it.SettingsBlockedKey() }) { b ->
                Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(b.address, Modifier.weight(1f))
                    TextButton(onClick = { UnblockAction(vm, b)() }) { Text("Unblock") }
                }
            }
            item {
                TextButton(onClick = { ShowAddBlockAction(addBlock)() }, Modifier.padding(horizontal = 8.dp)) {
                    Text("Block an address")
                }
            }
            item {
                SectionTitle("Updates")
                if (vm.updateStatus.isNotBlank()) Text(vm.updateStatus, Modifier.padding(horizontal = 16.dp))
                TextButton(onClick = { CheckForUpdatesAction(vm)() }, Modifier.padding(horizontal = 8.dp)) {
                    Text("Check for updates")
                }
            }
        }
    }
    val account = removing.value
    if (account != null) {
        AlertDialog(
            onDismissRequest = { removing.value = null },
            title = { Text("Remove ${account.email}?") },
            text = { Text("The mailbox and its mail are removed from this phone. Nothing changes on the server.") },
            confirmButton = {
                TextButton(onClick = { removing.value = null; vm.removeAccount(account.id) }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("Cancel") } },
        )
    }
    if (addBlock.value) {
        TextInputDialog(
            "Block an address", "Email address", "Block",
            { address -> addBlock.value = false; vm.block(address) },
            { addBlock.value = false },
        )
    }
}
