package com.garrilio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Drafts
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.AllInbox
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrilio.app.data.AccountEntity
import com.garrilio.app.data.FolderEntity
import com.garrilio.app.data.MessageEntity

/** The colour of a star that is on. */
val StarGold = Color(0xFFF4B400)

private val palette = listOf(
    Color(0xFFE57373), Color(0xFF64B5F6), Color(0xFF81C784), Color(0xFFFFB74D),
    Color(0xFFBA68C8), Color(0xFF4DB6AC), Color(0xFFF06292), Color(0xFF9575CD),
)

/** A colour that stays the same for the same address. */
fun avatarColor(key: String): Color = palette[Math.floorMod(key.lowercase().hashCode(), palette.size)]

/** A round badge with the first letter of [label]; a check while selected. */
@Composable
fun Avatar(label: String, address: String, selected: Boolean = false) {
    Box(
        Modifier.size(40.dp).background(
            if (selected) MaterialTheme.colorScheme.primary else avatarColor(address), CircleShape,
        ),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Icon(Icons.Filled.Check, "Selected", tint = MaterialTheme.colorScheme.onPrimary)
        } else {
            Text(
                label.trim().take(1).uppercase(), color = Color.White,
                fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun appBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = MaterialTheme.colorScheme.surfaceContainer,
    titleContentColor = MaterialTheme.colorScheme.onSurface,
)

/** Adds the message to the selection, or takes it out. */
fun toggle(selected: SnapshotStateList<String>, m: MessageEntity) {
    val k = m.key()
    if (k in selected) selected.remove(k) else selected.add(k)
}

/** The drawer icon of a folder's role. */
@Composable
fun FolderIcon(role: String) {
    val icon = when (role) {
        "INBOX" -> Icons.Filled.Inbox
        "STARRED" -> Icons.Filled.Star
        "IMPORTANT" -> Icons.Filled.Label
        "SENT" -> Icons.Filled.Send
        "DRAFTS" -> Icons.Filled.Drafts
        "ALL" -> Icons.Filled.AllInbox
        "SPAM" -> Icons.Filled.Report
        "TRASH" -> Icons.Filled.Delete
        else -> Icons.Filled.Folder
    }
    Icon(icon, null)
}

@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** An account as the From menu lists it: name and address. */
@Composable
fun AccountLabel(account: AccountEntity) {
    Column {
        if (account.displayName.isNotBlank()) Text(account.displayName, style = MaterialTheme.typography.bodyMedium)
        Text(account.email, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun FolderPickerDialog(folders: List<FolderEntity>, onPick: (FolderEntity) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Move to") },
        text = {
            LazyColumn {
                items(folders) { f ->
                    Text(
                        f.displayName,
                        Modifier.fillMaxWidth().clickable { onPick(f) }.padding(vertical = 12.dp),
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** One text field; [onConfirm] gets the text as typed. */
@Composable
fun TextInputDialog(title: String, label: String, confirmText: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(text, { text = it }, label = { Text(label) }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onConfirm(text) }) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
