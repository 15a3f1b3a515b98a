/*
 * Wraps javax.mail to give one account IMAP reading and editing and SMTP sending. Properties built
 * from the credentials go into a lazily created Session, which produces one cached IMAP Store plus
 * a fresh SMTP transport for each send or verify. Most public calls are @Synchronized and run
 * through op, which supplies a live store, records lastUsed and reconnects once when the
 * connection has dropped; withFolder then opens and closes the folder around the work. Reading
 * goes through walk, which flattens the MIME tree into text, HTML and numbered attachments.
 * Outgoing mail is built by build and then either sent over SMTP or appended as a draft.
 */
package com.garrilio.app.mail

import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPMessage
import com.sun.mail.imap.IMAPStore
import java.io.OutputStream
import java.net.InetAddress
import java.util.Date
import java.util.Properties
import javax.mail.Address
import javax.mail.AuthenticationFailedException
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.FolderClosedException
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.Store
import javax.mail.StoreClosedException
import javax.mail.UIDFolder
import javax.mail.internet.ContentType
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.internet.MimeUtility
import javax.mail.search.BodyTerm
import javax.mail.search.FromStringTerm
import javax.mail.search.OrTerm
import javax.mail.search.RecipientStringTerm
import javax.mail.search.SearchTerm
import javax.mail.search.SubjectTerm

/**
 * Everything that talks to a mail server lives here, on top of javax.mail.
 *
 * It keeps one IMAP connection alive instead of reconnecting per request.
 */
class MailClient(private val cred: Credentials) {

    /**
     * The protocol name is also the prefix of every property key below, so "imaps" settings only
     * affect an imaps store.
     */
    private val imapProto = if (cred.server.imapSsl) "imaps" else "imap"
    private val smtpProto = if (cred.server.smtpSsl) "smtps" else "smtp"

    /**
     * Created once on first use, so every store and transport this client opens shares these
     * properties, including the STARTTLS decision made here.
     */
    private val session: Session by lazy {
        val p = Properties().apply {
            put("mail.store.protocol", imapProto)
            put("mail.$imapProto.host", cred.server.imapHost)
            put("mail.$imapProto.port", cred.server.imapPort.toString())
            // Values are milliseconds: 20 seconds to connect, 60 seconds for each read.
            put("mail.$imapProto.connectiontimeout", "20000")
            put("mail.$imapProto.timeout", "60000")
            // 1048576 bytes, so message content is pulled in chunks of at most 1 MiB.
            put("mail.$imapProto.fetchsize", "1048576")
            if (cred.server.imapSsl) {
                put("mail.$imapProto.ssl.enable", "true")
                put("mail.$imapProto.ssl.checkserveridentity", "true")
            } else {
                // Plain ports upgrade to TLS with STARTTLS before the login, checking the server's name.
                // Only a server on this machine may answer without it.
                put("mail.$imapProto.starttls.enable", "true")
                put("mail.$imapProto.starttls.required", (!onThisMachine(cred.server.imapHost)).toString())
                put("mail.$imapProto.ssl.checkserveridentity", "true")
            }
            put("mail.$smtpProto.host", cred.server.smtpHost)
            put("mail.$smtpProto.port", cred.server.smtpPort.toString())
            put("mail.$smtpProto.auth", "true")
            put("mail.$smtpProto.connectiontimeout", "20000")
            put("mail.$smtpProto.timeout", "60000")
            // The name this client gives itself in the SMTP greeting.
            put("mail.$smtpProto.localhost", "localhost")
            if (cred.server.smtpSsl) {
                put("mail.$smtpProto.ssl.enable", "true")
                put("mail.$smtpProto.ssl.checkserveridentity", "true")
            } else {
                put("mail.$smtpProto.starttls.enable", "true")
                // Same loopback rule as for IMAP, applied to the SMTP host.
                put("mail.$smtpProto.starttls.required", (!onThisMachine(cred.server.smtpHost)).toString())
                put("mail.$smtpProto.ssl.checkserveridentity", "true")
            }
            // Parse addresses leniently.
            put("mail.mime.address.strict", "false")
        }
        // getInstance rather than the shared default session, so each client keeps its own
        // properties.
        Session.getInstance(p)
    }

    /** True for a loopback host, whose traffic never leaves the device; an unknown host is not. */
    private fun onThisMachine(host: String) = runCatching { InetAddress.getByName(host).isLoopbackAddress }.getOrDefault(false)

    // ---------------- connection

    private var store: Store? = null
    /**
     * Time of the last successful operation in epoch milliseconds; 0 forces a real isConnected
     * check on the next call.
     */
    private var lastUsed = 0L

    /**
     * For example, a store last used 5 seconds ago is returned with no network traffic, while one
     * idle for 30 seconds is asked isConnected. If that fails, it is closed and a new login is
     * made, which can throw AuthenticationFailedException.
     */
    private fun connectedStore(): Store {
        val s = store
        if (s != null) {
            // A connection used within the last 20 seconds is reused without a liveness
            // check; the exception path in [op] retries when that guess turns out to be wrong.
            if (System.currentTimeMillis() - lastUsed < 20_000) return s
            if (s.isConnected) return s
            // A failure while closing the old store is ignored; it is being discarded anyway.
            runCatching { s.close() }
        }
        val ns = session.getStore(imapProto)
        ns.connect(cred.server.imapHost, cred.server.imapPort, cred.email, cred.password)
        // The field is replaced only after connect returns, so a failed login never stores the new
        // store.
        store = ns
        return ns
    }

    /**
     * Runs an operation against a live connection, reconnecting once when it has gone stale.
     * Bad credentials are never retried.
     */
    private fun <T> op(block: (Store) -> T): T = try {
        // lastUsed advances only on success, so a failed block never extends the 20 second trust
        // window.
        block(connectedStore()).also { lastUsed = System.currentTimeMillis() }
    } catch (e: AuthenticationFailedException) {
        // This clause must come before the MessagingException one, because authentication failure
        // is a subclass and would otherwise be retried.
        throw e
    } catch (e: MessagingException) {
        // Resetting the window makes any later call check the connection for real.
        lastUsed = 0L
        // A command error on a connection that still reports itself connected is the server
        // refusing the request, and a reconnect would not change that, so it is rethrown as is.
        if (e !is StoreClosedException && e !is FolderClosedException && runCatching { store?.isConnected == true }.getOrDefault(false)) {
            throw e
        }
        // Drops the stale store and retries exactly once; an exception from the retry reaches the
        // caller.
        close()
        block(connectedStore()).also { lastUsed = System.currentTimeMillis() }
    }

    /**
     * Opens a folder, runs the block, and always closes it, even when the block throws.
     */
    fun <T> withFolder(
        st: Store,
        name: String,
        write: Boolean,
        expunge: Boolean = false,
        block: (IMAPFolder) -> T,
    ): T {
        // The cast assumes an IMAP store; getFolder does not check that the folder exists, so a
        // missing name fails in open.
        val f = st.getFolder(name) as IMAPFolder
        f.open(if (write) Folder.READ_WRITE else Folder.READ_ONLY)
        try {
            return block(f)
        } finally {
            // Close errors are swallowed so the block's result or exception is what the caller
            // sees. With expunge true, closing also removes every message flagged DELETED in the
            // folder.
            runCatching { f.close(expunge) }
        }
    }

    /**
     * Also called from op while the lock is already held, which the reentrant monitor allows.
     */
    @Synchronized
    fun close() {
        runCatching { store?.close() }
        store = null
        lastUsed = 0L
    }

    // ---------------- verification

    /** Proves both servers accept these credentials; throws otherwise. */
    @Synchronized
    fun verify() {
        // Reuses a store used in the last 20 seconds without logging in again; otherwise an IMAP
        // login is made. An SMTP login follows on its own transport.
        connectedStore()
        val t = session.getTransport(smtpProto)
        try {
            t.connect(cred.server.smtpHost, cred.server.smtpPort, cred.email, cred.password)
        } finally {
            runCatching { t.close() }
        }
    }

    // ---------------- folders

    @Synchronized
    fun listFolders(): List<RemoteFolder> = op { st ->
        st.defaultFolder.list("*")
            .filter { it.type and Folder.HOLDS_MESSAGES != 0 }
            .map { f ->
                val role = roleOf(f)
                // Counts that fail, or come back as -1, become 0. Sorting by role ordinal and then
                // lowercase name puts special folders first in enum order.
                RemoteFolder(
                    fullName = f.fullName,
                    displayName = if (role == FolderRole.USER) f.fullName else role.label,
                    role = role,
                    unread = runCatching { f.unreadMessageCount }.getOrDefault(0).coerceAtLeast(0),
                    total = runCatching { f.messageCount }.getOrDefault(0).coerceAtLeast(0),
                )
            }
            .sortedWith(compareBy({ it.role.ordinal }, { it.displayName.lowercase() }))
    }

    @Synchronized
    fun createFolder(name: String) = op { st ->
        val f = st.getFolder(name)
        // An existing folder is left alone, so calling this twice is harmless.
        if (!f.exists() && !f.create(Folder.HOLDS_MESSAGES)) {
            throw MessagingException("The server would not create the folder \"$name\"")
        }
    }

    @Synchronized
    fun deleteFolder(name: String) = op { st ->
        val f = st.getFolder(name)
        // delete(true) also removes subfolders; a missing folder is a no-op.
        if (f.exists() && !f.delete(true)) {
            throw MessagingException("The server would not delete the folder \"$name\"")
        }
    }

    /**
     * Folder roles come from the SPECIAL-USE attributes when the server reports them,
     * otherwise from well known folder names.
     */
    private fun roleOf(f: Folder): FolderRole {
        // INBOX matches by full name, case-insensitively, before any attribute is considered.
        if (f.fullName.equals("INBOX", ignoreCase = true)) return FolderRole.INBOX
        // LIST attributes are checked in server order, and the first recognised one wins.
        val special = runCatching { (f as IMAPFolder).attributes }.getOrNull()
        special?.forEach { attr ->
            when (attr.lowercase()) {
                "\\trash" -> return FolderRole.TRASH
                "\\sent" -> return FolderRole.SENT
                "\\drafts" -> return FolderRole.DRAFTS
                "\\junk" -> return FolderRole.SPAM
                "\\all" -> return FolderRole.ALL
                "\\important" -> return FolderRole.IMPORTANT
                "\\flagged" -> return FolderRole.STARRED
            }
        }
        // Uses the last path segment, so "Parent/Sent Items" maps to SENT; names match
        // case-insensitively.
        return when (f.name.lowercase()) {
            "trash" -> FolderRole.TRASH
            "bin" -> FolderRole.TRASH
            "deleted messages" -> FolderRole.TRASH
            "deleted items" -> FolderRole.TRASH
            "sent",
            "sent items",
            "sent mail",
            "sent messages" -> FolderRole.SENT
            "spam",
            "junk",
            "junk e-mail" -> FolderRole.SPAM
            "draft",
            "drafts" -> FolderRole.DRAFTS
            "all mail" -> FolderRole.ALL
            "starred" -> FolderRole.STARRED
            "important" -> FolderRole.IMPORTANT
            else -> FolderRole.USER
        }
    }

    // ---------------- messages

    fun profile(): FetchProfile = FetchProfile().apply {
        // Envelope, flags, content info and UID are prefetched in one FETCH, so toHeader reads
        // them without a round trip per message.
        add(FetchProfile.Item.ENVELOPE)
        add(FetchProfile.Item.FLAGS)
        add(FetchProfile.Item.CONTENT_INFO)
        add(UIDFolder.FetchProfileItem.UID)
    }

    @Synchronized
    fun fetchHeaders(folder: String, count: Int): FolderSnapshot = op { st ->
        withFolder(st, folder, write = false) { f ->
            val total = f.messageCount
            // An empty folder still reports its UIDVALIDITY, so callers can tell whether cached
            // UIDs remain valid.
            if (total <= 0) FolderSnapshot(f.uidValidity, 0, emptyList())
            else {
                // Takes the newest count messages by sequence number; for example, total 500 and
                // count 50 fetch 451..500, and a count of 500 or more starts at 1.
                val from = (total - count + 1).coerceAtLeast(1)
                val msgs = f.getMessages(from, total)
                f.fetch(msgs, profile())
                FolderSnapshot(f.uidValidity, total, toHeaders(f, msgs))
            }
        }
    }

    /**
     * A message whose conversion throws, such as one expunged meanwhile, is dropped. The rest are
     * ordered newest first, with the higher UID first when dates tie.
     */
    fun toHeaders(f: IMAPFolder, msgs: Array<Message>): List<Header> =
        msgs.mapNotNull { m -> runCatching { toHeader(f, m) }.getOrNull() }
            .sortedWith(compareByDescending<Header> { it.dateMillis }.thenByDescending { it.uid })

    private fun toHeader(f: IMAPFolder, m: Message): Header {
        // Only the first From address is used; a non-Internet address leaves name and address
        // empty.
        val from = runCatching { m.from?.firstOrNull() }.getOrNull() as? InternetAddress
        val addr = from?.address ?: ""
        val flags = m.flags
        return Header(
            uid = f.getUID(m),
            subject = runCatching { m.subject }.getOrNull() ?: "",
            fromName = from?.personal?.takeIf { it.isNotBlank() } ?: addr,
            fromAddress = addr,
            to = addressList(runCatching { m.getRecipients(Message.RecipientType.TO) }.getOrNull()),
            cc = addressList(runCatching { m.getRecipients(Message.RecipientType.CC) }.getOrNull()),
            dateMillis = (m.receivedDate ?: m.sentDate ?: Date(0)).time,
            seen = flags.contains(Flags.Flag.SEEN),
            flagged = flags.contains(Flags.Flag.FLAGGED),
            answered = flags.contains(Flags.Flag.ANSWERED),
            hasAttachment = runCatching { m.isMimeType("multipart/mixed") }.getOrDefault(false),
        )
    }

    /**
     * Null gives an empty string; Internet addresses are rendered with decoded Unicode names.
     */
    fun addressList(a: Array<Address>?): String =
        a?.joinToString(", ") { (it as? InternetAddress)?.toUnicodeString() ?: it.toString() } ?: ""

    /** Looks up messages by UID, skipping those no longer on the server. */
    fun messagesByUid(f: IMAPFolder, uids: List<Long>): Array<Message> {
        // Missing UIDs come back as null entries and are removed, so the result can be shorter
        // than uids and is not index-aligned with it.
        val raw = f.getMessagesByUID(uids.toLongArray())
        return raw.filterNotNull().toTypedArray()
    }

    @Synchronized
    fun fetchBody(folder: String, uid: Long): Body = op { st ->
        withFolder(st, folder, write = false) { f ->
            val m = f.getMessageByUID(uid) as? IMAPMessage
                ?: throw MessagingException("This email is no longer on the server")
            // PEEK keeps reading the body from marking the message as read.
            m.peek = true

            // The default wantIndex of -1 collects text, HTML and the attachment list and keeps no
            // part.
            val acc = Parts()
            walk(m, acc)

            Body(
                text = acc.text,
                html = acc.html,
                attachments = acc.attachments,
                replyTo = addressList(runCatching { m.replyTo }.getOrNull()),
                cc = addressList(runCatching { m.getRecipients(Message.RecipientType.CC) }.getOrNull()),
                to = addressList(runCatching { m.getRecipients(Message.RecipientType.TO) }.getOrNull()),
                messageId = runCatching { m.messageID }.getOrNull(),
                references = runCatching { m.getHeader("References", " ") }.getOrNull(),
            )
        }
    }

    /**
     * Collects the readable body and the attachment list from one walk of the MIME tree;
     * [wantIndex] picks the attachment part to keep in [wanted].
     */
    class Parts(val wantIndex: Int = -1) {
        /**
         * Several plain parts are joined with newlines; several HTML parts are joined with "<hr>".
         */
        var text: String? = null
        var html: String? = null
        val attachments = ArrayList<AttachmentInfo>()
        /**
         * Set only when an attachment's index equals wantIndex.
         */
        var wanted: Part? = null
    }

    /**
     * Depth-first, in part order, so attachment indexes follow the order in which non-text leaves
     * are met. Inline text and HTML are never counted, but other inline parts such as images are.
     */
    fun walk(p: Part, acc: Parts) {
        if (p.isMimeType("multipart/*")) {
            val mp = p.content as Multipart
            for (i in 0 until mp.count) walk(mp.getBodyPart(i), acc)
            return
        }
        val disposition = runCatching { p.disposition }.getOrNull()
        val isText = p.isMimeType("text/plain")
        val isHtml = p.isMimeType("text/html")
        if (!Part.ATTACHMENT.equals(disposition, true) && (isText || isHtml)) {
            // While looking for one attachment, text parts are skipped without downloading them.
            if (acc.wantIndex >= 0) return
            // If the content is not a String, the raw stream is read as UTF-8; if that also fails,
            // the part contributes "".
            val content = runCatching { p.content as? String }.getOrNull()
                ?: runCatching { p.inputStream.use { String(it.readBytes(), Charsets.UTF_8) } }.getOrElse { "" }
            if (isText) acc.text = acc.text?.let { it + "\n" + content } ?: content
            else acc.html = acc.html?.let { it + "<hr>" + content } ?: content
            return
        }

        // The index is the number of attachments seen so far, so fetchBody and saveAttachment give
        // the same part the same index while the message is unchanged.
        val idx = acc.attachments.size
        // RFC 2047 names are decoded; a nameless part becomes "attachment-N", numbered from 1.
        val name = runCatching { p.fileName?.let { MimeUtility.decodeText(it) } }.getOrNull()
            ?: "attachment-${idx + 1}"
        val mime = runCatching { ContentType(p.contentType).baseType }
            .getOrDefault("application/octet-stream")
        // An unknown size (-1) is stored as 0; the MIME type is lowercased without its parameters.
        acc.attachments.add(AttachmentInfo(idx, name, mime.lowercase(), p.size.coerceAtLeast(0)))
        if (idx == acc.wantIndex) acc.wanted = p
    }

    @Synchronized
    fun saveAttachment(folder: String, uid: Long, index: Int, out: OutputStream): Long = op { st ->
        withFolder(st, folder, write = false) { f ->
            val m = f.getMessageByUID(uid) as? IMAPMessage
                ?: throw MessagingException("This email is no longer on the server")
            // Without PEEK, fetching an attachment marks the message as read on the server.
            m.peek = true

            // index is the AttachmentInfo.index that fetchBody reported.
            val acc = Parts(wantIndex = index)
            walk(m, acc)
            val part = acc.wanted ?: throw MessagingException("Attachment not found")

            // The stream is decoded from its transfer encoding, and copyTo's byte count becomes
            // the return value.
            part.inputStream.use { it.copyTo(out) }
        }
    }

    // ---------------- mutations

    @Synchronized
    fun setFlag(folder: String, uids: List<Long>, flag: MailFlag, value: Boolean) = op { st ->
        if (uids.isEmpty()) return@op
        // Any MailFlag other than SEEN maps to FLAGGED.
        withFolder(st, folder, write = true) { f ->
            val jflag = if (flag == MailFlag.SEEN) Flags.Flag.SEEN else Flags.Flag.FLAGGED
            f.setFlags(messagesByUid(f, uids), Flags(jflag), value)
        }
    }

    @Synchronized
    fun move(folder: String, uids: List<Long>, target: String) = op { st ->
        if (uids.isEmpty() || folder == target) return@op
        // A failed capability check, or a store that is not IMAP, counts as no MOVE support.
        val moveCap = runCatching { (st as IMAPStore).hasCapability("MOVE") }.getOrDefault(false)
        // Expunge on close only in the copy-and-delete path; after a native MOVE there is nothing
        // to expunge.
        withFolder(st, folder, write = true, expunge = !moveCap) { f ->
            val msgs = messagesByUid(f, uids)
            // When none of the UIDs remain, no flags change, and the folder is still closed.
            if (msgs.isEmpty()) return@withFolder
            // The target is not checked for existence here; the server rejects an unknown target.
            val dest = st.getFolder(target)
            if (moveCap) {
                // Server-side MOVE (RFC 6851).
                f.moveMessages(msgs, dest)
            } else {
                // Without MOVE: copy, then mark the originals deleted; they are expunged
                // when the folder closes.
                f.copyMessages(msgs, dest)
                // If the copy throws, this line is never reached and the originals stay unflagged.
                f.setFlags(msgs, Flags(Flags.Flag.DELETED), true)
            }
        }
    }

    @Synchronized
    fun deleteForever(folder: String, uids: List<Long>) = op { st ->
        if (uids.isEmpty()) return@op
        // The expunge on close also removes any other message in the folder that was already
        // flagged DELETED.
        withFolder(st, folder, write = true, expunge = true) { f ->
            f.setFlags(messagesByUid(f, uids), Flags(Flags.Flag.DELETED), true)
        }
    }

    /** Server-side SEARCH: the device never downloads bodies just to find one. */
    @Synchronized
    fun search(folder: String, query: String, max: Int): List<Header> = op { st ->
        withFolder(st, folder, write = false) { f ->
            val term = OrTerm(
                arrayOf<SearchTerm>(
                    SubjectTerm(query),
                    FromStringTerm(query),
                    RecipientStringTerm(Message.RecipientType.TO, query),
                    BodyTerm(query),
                )
            )
            // Search results come in sequence order, so takeLast keeps the highest-numbered hits;
            // toHeaders then re-sorts them by date. A negative max throws.
            val hits = f.search(term).takeLast(max).toTypedArray()
            if (hits.isEmpty()) emptyList()
            else {
                f.fetch(hits, profile())
                toHeaders(f, hits)
            }
        }
    }

    // ---------------- send

    private fun parseAddresses(s: String): Array<InternetAddress> =
        if (s.isBlank()) emptyArray()
        else InternetAddress.parse(s.replace(';', ','), false)

    /**
     * Addresses are parsed non-strictly, and ';' is accepted as a separator; blank fields give no
     * recipients.
     */
    private fun build(o: Outgoing): MimeMessage {
        val msg = MimeMessage(session)
        // A blank display name becomes null, so From carries only the address.
        msg.setFrom(InternetAddress(cred.email, cred.displayName.takeIf { it.isNotBlank() }, "UTF-8"))
        msg.setRecipients(Message.RecipientType.TO, parseAddresses(o.to))
        msg.setRecipients(Message.RecipientType.CC, parseAddresses(o.cc))
        msg.setRecipients(Message.RecipientType.BCC, parseAddresses(o.bcc))
        msg.setSubject(o.subject, "UTF-8")
        msg.sentDate = Date()
        // Threading headers are written only when non-blank.
        o.inReplyTo?.takeIf { it.isNotBlank() }?.let { msg.setHeader("In-Reply-To", it) }
        o.references?.takeIf { it.isNotBlank() }?.let { msg.setHeader("References", it) }

        // Without attachments the message is single-part text/plain. With attachments it is
        // multipart/mixed, with the body first, which is the shape toHeader's hasAttachment check
        // detects.
        if (o.attachments.isEmpty()) {
            msg.setText(o.body, "UTF-8")
        } else {
            val mp = MimeMultipart()
            val text = MimeBodyPart().apply { setText(o.body, "UTF-8") }
            mp.addBodyPart(text)
            o.attachments.forEach { a ->
                val part = MimeBodyPart()
                // The file is read from disk when the message is written; a blank MIME type falls
                // back to application/octet-stream.
                part.attachFile(a.file, a.mime.ifBlank { "application/octet-stream" }, null)
                // Force RFC 2047 so non-ASCII filenames survive intact.
                part.fileName = MimeUtility.encodeText(a.name, "UTF-8", null)
                mp.addBodyPart(part)
            }
            msg.setContent(mp)
        }
        msg.saveChanges() // assigns the Message-ID
        return msg
    }

    /**
     * Not synchronized and never touches the cached store; each call opens and closes its own SMTP
     * connection.
     */
    fun send(o: Outgoing) {
        val msg = build(o)
        val rcpts = msg.allRecipients
        // allRecipients is null when To, Cc and Bcc are all empty.
        if (rcpts == null || rcpts.isEmpty()) throw MessagingException("Add at least one recipient")
        val t = session.getTransport(smtpProto)
        try {
            t.connect(cred.server.smtpHost, cred.server.smtpPort, cred.email, cred.password)
            t.sendMessage(msg, rcpts)
        } finally {
            runCatching { t.close() }
        }
    }

    /** Appends to the provider's Drafts folder, so the draft survives switching devices. */
    @Synchronized
    fun saveDraft(o: Outgoing, draftsFolder: String) = op { st ->
        val msg = build(o)
        // DRAFT marks it as a draft for other clients, and SEEN keeps it from showing as unread.
        msg.setFlag(Flags.Flag.DRAFT, true)
        msg.setFlag(Flags.Flag.SEEN, true)
        // The folder is not opened; appending to a closed folder is allowed, and a missing drafts
        // folder makes the server reject it.
        st.getFolder(draftsFolder).appendMessages(arrayOf(msg))
    }
}
