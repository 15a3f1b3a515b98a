/*
 * Imports each picked uri in order through the view model and appends every successful result to
 * the attachment list.
 */
package com.garrilio.app.ui

import android.net.Uri
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garrilio.app.mail.OutAttachment
import java.util.concurrent.CancellationException

internal suspend fun importPickedUris(
    uris: List<Uri>,
    attachments: SnapshotStateList<OutAttachment>,
    vm: MainViewModel,
) {
    for (uri in uris) {
        try {
            attachments.add(vm.importAttachment(uri))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            vm.say(friendly(e))
        }
    }
}
