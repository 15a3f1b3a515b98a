/*
 * Builds a forward draft: each attachment is copied to the cache, the original headers and plain
 * text are quoted under a separator, and the Compose screen is pushed.
 */
package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity
import com.garrilio.app.mail.Body
import com.garrilio.app.mail.OutAttachment

/** Opens the forward composer with the attachments pulled into the cache. */
internal suspend fun MainViewModel.forward(body: Body, m: MessageEntity) {
    val outs = body.attachments.map {
        OutAttachment(
            it.name, it.mime, repo.attachmentToCache(m, it))
    }
    val head = "---------- Forwarded message ----------\n" +
        "From: ${m.fromName} <${m.fromAddress}>\nDate: ${longDate(m.date)}\n" +
        "Subject: ${m.subject}\nTo: ${body.to}\n\n"
    // Avoids stacking prefixes: a subject already starting with Fwd:, in any letter case, is kept
    // as it is.
    val subj = "Fwd: ${m.subject}".let {
        if (m.subject.startsWith("Fwd:", true)) m.subject else it
    }
    push(Screen.Compose(Draft(m.accountId, subject = subj,
        body = "\n\n$head${plainText(body)}", attachments = outs)))
}
