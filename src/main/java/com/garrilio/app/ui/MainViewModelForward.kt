package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity
import com.garrilio.app.mail.Body
import com.garrilio.app.mail.OutAttachment

/** Opens the forward composer with the attachments pulled into the cache. */
internal suspend fun MainViewModel.forward(body: Body, id: MessageEntity) {
    // Each attachment is cached before the composer opens; one failure aborts the forward.
    val outs = body.attachments.map {
        OutAttachment(
            it.name, it.mime, repo.attachmentToCache(id, it))
    }
    val head = "---------- Forwarded message ----------\n" +
        "From: ${id.fromName} <${id.fromAddress}>\nDate: ${longDate(id.date)}\n" +
        "Subject: ${id.subject}\nTo: ${body.to}\n\n"
    // Avoids stacking prefixes: "fwd: Hi" stays unchanged, "Hi" becomes "Fwd: Hi".
    val subj = "Fwd: ${id.subject}".let {
        if (id.subject.startsWith("Fwd:", true)) id.subject else it
    }
    push(Screen.Compose(Draft(id.accountId, subject = subj,
        body = "\n\n$head${plainText(body)}", attachments = outs)))
}
