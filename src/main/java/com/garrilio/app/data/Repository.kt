package com.garrilio.app.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.room.Room
import androidx.room.withTransaction
import com.garrilio.app.mail.AttachmentInfo
import com.garrilio.app.mail.Body
import com.garrilio.app.mail.Credentials
import com.garrilio.app.mail.FolderRole
import com.garrilio.app.mail.Header
import com.garrilio.app.mail.MailClient
import com.garrilio.app.mail.OutAttachment
import com.garrilio.app.mail.Outgoing
import com.garrilio.app.mail.ServerConfig
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local cache and server access for all mail accounts.
 */
class Repository(private val ctx: Context) {

    val db: AppDb = Room.databaseBuilder(ctx, AppDb::class.java, "mail.db").build()

    internal val clients = ConcurrentHashMap<Long, MailClient>()

    /** A second, independent session per account used for fetching bodies and attachments. */
    private val readers = ConcurrentHashMap<Long, MailClient>()

    /** Used for sending, so that a send keeps running even if the caller walks away. */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private suspend fun <T> io(block: suspend () -> T) = withContext(Dispatchers.IO) { block() }

    /**
     * Reader sessions live in their own map so body and attachment downloads don't queue behind
     * folder and flag commands on the main session.
     */
    internal suspend fun client(accountId: Long, reader: Boolean = false): MailClient {
        val map = if (reader) readers else clients
        map[accountId]?.let { return it }
        val a = db.accounts().get(accountId) ?: error("That mailbox is no longer in the app")
        val created = MailClient(Credentials(a.email, Crypto.decrypt(a.encPassword), a.displayName, server()))
        // If two callers race here, whichever session is stored first wins, so every later caller
        // shares that one session.
        return map.putIfAbsent(accountId, created) ?: created
    }

    /** A mail server host for trying the app (plain IMAP 3143, SMTP 3025); blank means the default servers. */
    @Volatile
    var testServer: String = ""

    internal fun server(): ServerConfig {
        val host = testServer.trim()
        return if (host.isEmpty()) ServerConfig() else ServerConfig(host, 3143, false, host, 3025, false)
    }

    /** Verifies the credentials by logging in, then stores them encrypted. Throws on any failure. */
    suspend fun addVerifiedAccount(email: String, displayName: String, password: String): Long = io {
        val c = MailClient(Credentials(email, password, displayName, server()))
        // The session is closed whether login succeeds or not. The password is encrypted and
        // stored only after a successful login, and the result is the new row id.
        try {
            c.verify()
            val encrypted = Crypto.encrypt(password)
            db.accounts().insert(
                AccountEntity(email = email.trim().lowercase(), displayName = displayName.trim(), encPassword = encrypted),
            )
        } finally {
            c.close()
        }
    }

    suspend fun removeAccount(accountId: Long) = io {
        // Sessions are closed and dropped first, so a later call can't reuse a session for a
        // removed account.
        clients.remove(accountId)?.close()
        readers.remove(accountId)?.close()
        // A single transaction, so a failure never leaves some of the account's rows behind.
        db.withTransaction { RemoveAccountAction(this, accountId)() }
    }

    // ───── folders ─────

    suspend fun refreshFolders(accountId: Long) = io {
        // The list index keeps the server's order as the stored sort position.
        val list = client(accountId).listFolders().mapIndexed { i, f ->
            FolderEntity(accountId, f.fullName, f.displayName, f.role.name, f.unread, f.total, i)
        }
        // Replaced in one transaction, so readers never see an empty folder list between the
        // delete and the insert.
        db.withTransaction { RefreshFoldersAction(this, accountId, list)() }
    }

    /**
     * This reads the local folder cache, so it returns null until refreshFolders has run.
     */
    suspend fun folderByRole(accountId: Long, role: FolderRole): String? =
        db.folders().byRole(accountId, role.name)

    suspend fun createFolder(accountId: Long, name: String) = io { client(accountId).createFolder(name) }

    suspend fun deleteFolder(accountId: Long, name: String) = io {
        client(accountId).deleteFolder(name)
        db.messages().deleteFolder(accountId, name)
        refreshFolders(accountId)
    }

    // ───── mail ─────

    private fun toEntity(h: Header, accountId: Long, folder: String) = MessageEntity(
        accountId, folder, h.uid, h.subject, h.fromName, h.fromAddress, h.to, h.cc,
        h.dateMillis, h.seen, h.flagged, h.answered, h.hasAttachment,
    )

    /**
     * Pulls headers from the server and caches them. For the inbox, senders on the local blocklist
     * are moved to Spam (or Trash if there is no Spam folder), and the new unseen messages since
     * the last inbox sync are returned.
     */
    suspend fun syncFolder(accountId: Long, folder: String, count: Int): List<MessageEntity> = io {
        val c = client(accountId)
        val page = c.fetchHeaders(folder, count)
        var headers = page.headers
        var fresh = emptyList<Header>()
        // IMAP treats the name INBOX case-insensitively.
        if (folder.equals("INBOX", ignoreCase = true)) {
            val blocked = db.blocked().addresses().toSet()
            // Blocked addresses are stored lowercased by block(), so the sender is lowercased to
            // match.
            val sneaky = headers.filter { it.fromAddress.lowercase() in blocked }
            if (sneaky.isNotEmpty()) {
                val spam = folderByRole(accountId, FolderRole.SPAM) ?: folderByRole(accountId, FolderRole.TRASH)
                if (spam != null) {
                    c.move(folder, sneaky.map { it.uid }, spam)
                    // Moved messages are dropped so they aren't cached under the inbox. With
                    // neither Spam nor Trash, blocked senders stay in the inbox.
                    headers = headers - sneaky.toSet()
                }
            }
            // The first inbox sync, with no mark stored yet, returns nothing and only records the
            // mark. Example: mark 120, synced uids 118–125, unseen 121 and 124, gives fresh = 121,
            // 124 and a new mark of 125.
            val last = db.accounts().get(accountId)?.lastInboxUid ?: 0L
            val maxUid = headers.maxOfOrNull { it.uid } ?: 0L
            // 0 means "never synced". A first sync that finds the inbox empty stores -1, so that
            // the first mail arriving afterwards still counts as new.
            if (last != 0L) fresh = headers.filter { it.uid > last && !it.seen }
            // The mark only ever moves forward. Blocked senders are removed before the maximum is
            // taken.
            if (maxUid > last) db.accounts().setLastInboxUid(accountId, maxUid)
            else if (last == 0L) db.accounts().setLastInboxUid(accountId, -1L)
        }
        val entities = headers.map { toEntity(it, accountId, folder) }
        // Stale rows of the folder go, so the cache matches the server's newest page.
        db.withTransaction { SyncFolderAction(this, accountId, folder, entities)() }
        fresh.map { toEntity(it, accountId, folder) }
    }

    suspend fun search(accountId: Long, currentFolder: String, query: String): List<MessageEntity> = io {
        // Without an All Mail folder, only the current folder is searched. Hits are tagged with
        // the searched folder and are not cached.
        val all = folderByRole(accountId, FolderRole.ALL) ?: currentFolder
        val hits = client(accountId).search(all, query.trim(), 100)
        hits.map { toEntity(it, accountId, all) }
    }

    // Attachment metadata is stored as compact JSON.
    private fun attachmentsToJson(list: List<AttachmentInfo>): String {
        val a = JSONArray()
        // These short keys must match the ones read back in attachmentsFromJson.
        for (x in list) a.put(JSONObject().put("i", x.index).put("n", x.name).put("m", x.mime).put("s", x.size))
        return a.toString()
    }

    private fun attachmentsFromJson(json: String): List<AttachmentInfo> {
        val a = JSONArray(json)
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            AttachmentInfo(o.getInt("i"), o.getString("n"), o.getString("m"), o.getInt("s"))
        }
    }

    /** Returns the cached body if there is one; otherwise fetches it and caches it unless it is very large. */
    suspend fun loadBody(m: MessageEntity): Body = io {
        db.bodies().get(m.accountId, m.folder, m.uid)?.let { b ->
            return@io Body(
                b.text, b.html, attachmentsFromJson(b.attachments),
                b.replyTo, b.toList, b.ccList, b.messageId, b.refs,
            )
        }
        val b = client(m.accountId, reader = true).fetchBody(m.folder, m.uid)
        // Bodies whose text plus HTML reach 700,000 characters are returned but not cached, so
        // they are fetched again on every open.
        if ((b.text?.length ?: 0) + (b.html?.length ?: 0) < 700_000) {
            db.bodies().put(
                BodyEntity(m.accountId, m.folder, m.uid,
                    b.text, b.html, attachmentsToJson(b.attachments),
                    b.replyTo, b.to, b.cc, b.messageId, b.references),
            )
        }
        b
    }

    /** Downloads the most recent messages whose bodies aren't cached yet, so that when the user
     *  opens one it appears instantly. Stops quietly at the first failure. */
    suspend fun prefetch(accountId: Long, folder: String, count: Int = 8) = io {
        for (m in db.messages().newestWithoutBody(accountId, folder, count)) {
            coroutineContext.ensureActive()
            try {
                loadBody(m)
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Throwable) {
                return@io
            }
        }
    }

    /** Saves an attachment to app-private cache space and returns it, for viewing. */
    suspend fun attachmentToCache(m: MessageEntity, a: AttachmentInfo): File = io {
        // One directory per account, message and attachment index, so attachments sharing a file
        // name don't overwrite each other.
        val dir = File(ctx.cacheDir, "attachments/${m.accountId}_${m.uid}_${a.index}")
            .apply { mkdirs() }
        // Path separators, characters not allowed in file names and control characters become "_".
        // A blank result falls back to "attachment".
        val safe = a.name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").ifBlank { "attachment" }
        val out = File(dir, safe)
        out.outputStream().use { os ->
            client(m.accountId, reader = true).saveAttachment(m.folder, m.uid, a.index, os)
        }
        out
    }

    /** Saves an attachment to a location the user chose. Returns the number of bytes written. */
    suspend fun attachmentToUri(m: MessageEntity, a: AttachmentInfo, uri: Uri): Long = io {
        val out = ctx.contentResolver.openOutputStream(uri) ?: error("Could not write to that location")
        out.use { os ->
            client(m.accountId, reader = true).saveAttachment(m.folder, m.uid, a.index, os)
        }
    }

    /** Copies a file the user picked into app-private storage, to be attached to an outgoing mail. */
    suspend fun importAttachment(uri: Uri): OutAttachment = io {
        val cr = ctx.contentResolver
        var name = "attachment"
        cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst() && !it.isNull(0)) name = it.getString(0) }
        val type = cr.getType(uri) ?: "application/octet-stream"
        // A fresh directory per import, so two picked files with the same name are kept apart.
        val dir = File(ctx.cacheDir, "attachments/out_${System.nanoTime()}").apply { mkdirs() }
        val safe = name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_")
        val out = File(dir, safe)
        cr.openInputStream(uri)?.use { ins -> out.outputStream().use { ins.copyTo(it) } }
            ?: error("Could not read that file")
        OutAttachment(name, type, out)
    }

    // ───── flags, moves, blocking ─────

    internal suspend fun forget(items: List<MessageEntity>) {
        // Grouped by account and folder, since a uid identifies a message only within its folder.
        for ((key, group) in items.groupBy { it.accountId to it.folder }) {
            db.messages().deleteUids(key.first, key.second, group.map { it.uid })
            db.bodies().deleteUids(key.first, key.second, group.map { it.uid })
        }
    }

    private suspend fun eachFolder(items: List<MessageEntity>, action: suspend (MailClient, Long, String, List<Long>) -> Unit) {
        for ((key, group) in items.groupBy { it.accountId to it.folder }) {
            action(client(key.first), key.first, key.second, group.map { it.uid })
        }
    }

    suspend fun setSeen(items: List<MessageEntity>, seen: Boolean) = io {
        eachFolder(items, SetSeenAction(this, seen))
    }

    suspend fun setStar(items: List<MessageEntity>, on: Boolean) = io {
        eachFolder(items, SetStarAction(this, on))
    }

    /** Drops the messages and their bodies from the local cache, then moves them on the server. */
    suspend fun moveTo(items: List<MessageEntity>, target: String) = io {
        // The cache is cleared before the server move. If the move throws, the messages stay
        // hidden locally until the next sync.
        forget(items)
        eachFolder(items, MoveToAction(target))
    }

    private suspend fun moveToRole(items: List<MessageEntity>, role: FolderRole, missing: String) = io {
        // Resolved once per account, not per folder: if a provider has no such folder, say so.
        val targets = mutableMapOf<Long, String?>()
        for ((key, group) in items.groupBy { it.accountId to it.folder }) {
            val target = targets.getOrPut(key.first) { folderByRole(key.first, role) } ?: continue
            client(key.first).move(key.second, group.map { it.uid }, target)
            // Sync only adds and updates rows, so the moved ones are dropped here.
            forget(group)
        }
        // The error is raised only when every account involved lacks the folder. Accounts without
        // one are skipped quietly when others have it. An empty missing text, or an empty list,
        // raises nothing.
        if (missing.isNotEmpty() && targets.isNotEmpty() && targets.values.all { it == null })
            error(missing)
    }

    suspend fun archive(items: List<MessageEntity>) =
        io { MoveToRoleAction(items, this, FolderRole.ALL, "This mailbox has no All Mail folder to archive into")() }

    suspend fun reportSpam(items: List<MessageEntity>) =
        io { MoveToRoleAction(items, this, FolderRole.SPAM, "This mailbox has no Spam folder")() }

    suspend fun delete(items: List<MessageEntity>) = io {
        forget(items)
        eachFolder(items) { c, aid, folder, uids -> deleteFromFolder(c, aid, folder, uids) }
    }

    /** Blocking is local and requires no cooperation from a provider. */
    suspend fun blockInInboxes(address: String) = io {
        val addr = address.trim().lowercase()
        db.blocked().insert(BlockedEntity(addr))
        // Chase down anything already in the inbox right away.
        val inboxes = db.accounts().all().mapNotNull { acct -> folderByRole(acct.id, FolderRole.INBOX)?.let { acct.id to it } }
        for ((aid, inbox) in inboxes) {
            val hits = db.messages().forAddress(aid, inbox, addr)
            if (hits.isNotEmpty()) {
                // Accounts with neither Spam nor Trash are left untouched.
                val target = folderByRole(aid, FolderRole.SPAM) ?: folderByRole(aid, FolderRole.TRASH) ?: continue
                client(aid).move(inbox, hits.map { it.uid }, target)
                forget(hits)
            }
        }
    }

    suspend fun unblock(address: String) = io { db.blocked().delete(address.trim().lowercase()) }

    // ───── sending ─────

    suspend fun send(accountId: Long, o: Outgoing) {
        // The send runs on the background scope. If the caller is cancelled, only the await ends
        // and the send carries on. A failure still reaches the awaiting caller, and SupervisorJob
        // keeps it from cancelling other sends.
        background.async { client(accountId).send(o) }.await()
    }

    suspend fun saveDraft(accountId: Long, o: Outgoing) = io {
        val drafts = folderByRole(accountId, FolderRole.DRAFTS) ?: error("This mailbox has no Drafts folder")
        client(accountId).saveDraft(o, drafts)
    }
}
