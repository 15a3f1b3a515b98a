/*
 * Lays out the actions under an open message: each button hands the shown header and body to the
 * view model, with Reply and Reply all both calling reply and differing only in the boolean, and
 * Forward calling forward.
 */
package com.garrilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrilio.app.R
import com.garrilio.app.data.MessageEntity
import com.garrilio.app.mail.Body

/** Row of equally wide reply, reply-all and forward buttons below a message. */
@Composable
internal fun ReplyActions(
    vm: MainViewModel,
    header: MessageEntity,
    body: Body,
) {
    // Each button has weight 1f in this Row, so the width left after padding and gaps is split
    // equally; a 360 dp row leaves 360 − 24 − 16 = 320 dp, about 106.7 dp per button.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
        content = {
            ActionButton(
                text = "Reply",
                icon = R.drawable.ic_reply,
                onClick = {
                    vm.reply(header, body, false)
                },
                modifier = Modifier.weight(1f),
            )
            ActionButton(
                text = "Reply all",
                icon = R.drawable.ic_reply,
                onClick = {
                    vm.reply(header, body, true)
                },
                modifier = Modifier.weight(1f),
            )
            ActionButton(
                text = "Forward",
                icon = R.drawable.ic_forward,
                onClick = {
                    vm.forward(header, body)
                },
                modifier = Modifier.weight(1f),
            )
        },
    )
}
