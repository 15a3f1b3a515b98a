/*
 * Holds the mail screen's state and turns user actions into repository calls. The selected
 * account, folder and page size are flows, and `combine` plus `flatMapLatest` feed them into a
 * database query whose result is kept as the `messages` StateFlow. Every background action goes
 * through `op`, which keeps `busy` set while any action runs and turns failures into snack
 * messages. Navigation is the `stack` list of screens. Selection changes are followed by
 * `refresh`, which reads the selection as it stands when called.
 */
package com.garrilio.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.text.HtmlCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garrilio.app.data.FolderEntity
import com.garrilio.app.data.MessageEntity
import com.garrilio.app.data.addAccount
import com.garrilio.app.data.block
import com.garrilio.app.data.createFolder
import com.garrilio.app.mail.AttachmentInfo
import com.garrilio.app.mail.Body
import com.garrilio.app.update.Remote
import java.util.concurrent.CancellationException
import javax.mail.internet.InternetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        /** Sentinel [accountId] for the unified inbox across all inboxes. */
        const val ALL = -2L
        /**
         * Page size: `loaded` starts here and grows by this much per `loadMore`.
         */
        const val PAGE = 50
    }

    /**
     * Cancelled by `refresh` before each refresh starts.
     */
    internal var quietJob: Job? = null
    /**
     * Count of `op` coroutines in flight. It is touched only inside viewModelScope coroutines,
     * which run on the main thread, so plain increments are enough.
     */
    private var running = 0

    internal val repo = (app as com.garrilio.app.App).repo
    private val prefs = app.getSharedPreferences("ui", 0)

    val stack = mutableStateListOf<Screen>(Screen.Mailbox)
    val accounts = repo.db.accounts().observe()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * -1 (no saved choice) means nothing is selected; `ALL` selects the unified inbox.
     */
    val accountId = MutableStateFlow(prefs.getLong("account", -1L))
    val folder = MutableStateFlow("INBOX")

    val folders = accountId.flatMapLatest { id ->
        if (id < 0) emptyFlow() else repo.db.folders().observe(id)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** How many rows of the current folder are shown; raising it re-queries. */
    internal val loaded = MutableStateFlow(PAGE)

    /**
     * Any change to account, folder or page size starts a new query, and `flatMapLatest` cancels
     * the previous one.
     */
    val messages = combine(accountId, folder, loaded) { id, f, n -> Triple(id, f, n) }
        .flatMapLatest { (id, fldr, n) ->
            when {
                // With the unified inbox, the folder is ignored and only the row limit applies.
                id == ALL -> repo.db.messages().unified(n)
                id < 0 -> emptyFlow()
                else -> repo.db.messages().observeFolder(id, fldr, n)
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Unread INBOX count per account. */
    val inboxUnread = repo.db.folders().observeInboxUnread()
        .map { rows -> rows.associate { it.accountId to it.unread } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * The blocked-address list kept as a StateFlow; it starts empty until the database emits.
     */
    val blocked = repo.db.blocked().observe()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    var busy by mutableStateOf(false); private set
    /**
     * With no collector, emissions are dropped. Up to 8 messages wait for a slow collector;
     * `tryEmit` drops any beyond that.
     */
    val snack = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /**
     * Null means no search is active, while an empty list means a search found nothing.
     */
    var searchResults by mutableStateOf<List<MessageEntity>?>(null); private set

    /** When folders were last checked. */
    internal val foldersCheckedAt = HashMap<Long, Long>()

    /**
     * An account id of -1 skips the first refresh; -2 (ALL) and any real id trigger one.
     */
    init {
        // Repairs a saved selection that no longer exists, and refreshes the one it falls back to.
        viewModelScope.launch { accounts.collect(AccountListCollector(this@MainViewModel)) }
        // Nothing is refreshed while no account is selected.
        if (accountId.value >= 0 || accountId.value == ALL) refresh()
    }

    // ---- navigation ----

    fun push(s: Screen) { stack.add(s) }

    /**
     * The bottom screen is never removed, so the stack is never empty.
     */
    fun pop() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }

    fun say(text: String) { snack.tryEmit(text) }

    /**
     * Runs [block] in the view-model scope; [busy] stays set while any
     * operation runs, and failures are reported as a message.
     */
    fun op(done: (() -> Unit)? = null, block: suspend () -> Unit) {
        // `done` runs only if `block` completes without throwing.
        viewModelScope.launch {
            running++
            busy = true
            try {
                block()
                done?.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                say(friendly(e))
            } finally {
                // Counting instead of a flag keeps `busy` true until the last of several
                // overlapping operations ends.
                running--
                busy = running > 0
            }
        }
    }

    /** Calls [done] right away, then runs [block] in the background. */
    private fun act(done: (() -> Unit)?, message: String, block: suspend () -> Unit) {
        done?.invoke()
        // Resolves to the two-argument `act`, not this one. A failure inside it still reaches
        // `op`'s error message after `done` has already run.
        op { act(block, message) }
    }

    // ---- mailbox selection ----

    internal fun setAccount(id: Long) {
        // Switching account also resets to INBOX and the first page, and the choice is saved for
        // the next launch.
        accountId.value = id
        prefs.edit().putLong("account", id).apply()
        folder.value = "INBOX"
        loaded.value = PAGE
    }

    fun selectAccount(id: Long) {
        // Re-selecting the current account does nothing, which avoids a redundant refresh.
        if (id == accountId.value) return
        setAccount(id)
        refresh()
    }

    fun selectFolder(name: String) {
        if (name == folder.value) return
        folder.value = name
        loaded.value = PAGE
        refresh()
    }

    /** The loaded account with [id], if any. */
    fun account(id: Long) = accounts.value?.firstOrNull { it.id == id }

    /** The account new mail is written from; falls back to the first account. */
    private fun writingAccount(): Long? =
        accountId.value.takeIf { it >= 0 } ?: accounts.value?.firstOrNull()?.id

    fun foldersFor(id: Long) = repo.db.folders().observe(id)

    fun refresh(force: Boolean = false) {
        // The selection is captured before launching, so a later switch does not change what this
        // refresh fetches.
        val id = accountId.value
        val fldr = folder.value
        val n = loaded.value
        if (id < 0 && id != ALL) return
        // Stop the running quiet job before refreshing.
        quietJob?.cancel()
        op { refreshMessages(id, fldr, n, force) }
    }

    /**
     * For example, 50 rows shown become a query for 100, and the `messages` flow re-queries on its
     * own.
     */
    fun loadMore() { loaded.value += PAGE; refresh() }

    fun canLoadMore(shown: Int): Boolean {
        // A full page suggests there may be more: loaded 100 and shown 100 gives true, shown 73
        // gives false.
        if (accountId.value == ALL) return shown >= loaded.value
        // A folder missing from the list counts as total 0, so nothing more is offered. With a
        // total of 120 and 50 shown, the result is true.
        val total = folders.value?.firstOrNull { it.fullName == folder.value }?.total ?: 0
        return shown >= 1 && shown < total
    }

    // ---- accounts ----

    fun addAccount(email: String, name: String, password: String, testServer: String = "") =
        op {
            // The test server is set before the account is added, so `addAccount` sees it.
            repo.testServer = testServer
            val id = repo.addAccount(email, password, name)
            setAccount(id)
            // Setup screens are discarded and the new account's mailbox becomes the only screen.
            stack.clear()
            stack.add(Screen.Mailbox)
            refresh(force = true)
        }

    fun removeAccount(id: Long) = op { repo.removeAccount(id) }

    fun createFolder(name: String) {
        // Returns without action when no account or the unified inbox (-2) is selected.
        val id = accountId.value.takeIf { it >= 0 } ?: return
        op {
            repo.createFolder(name, id)
            say("Folder \"${name.trim()}\" created")
        }
    }

    fun deleteCurrentFolder() {
        val id = accountId.value.takeIf { it >= 0 } ?: return
        // The folder name is captured before launch so the folder that was open is the one
        // deleted.
        val fldr = folder.value
        op {
            repo.deleteFolder(id, fldr)
            // The view returns to INBOX only after deletion succeeds, and the refresh then reads
            // the new folder.
            folder.value = "INBOX"
            refresh()
        }
    }

    // ---- messages ----

    suspend fun loadBody(m: MessageEntity) = repo.loadBody(m)

    fun markSeen(list: List<MessageEntity>, seen: Boolean, done: (() -> Unit)? = null) {
        // Unlike `act`, no message is shown on success.
        done?.invoke() // open immediately; sync in background
        op { repo.setSeen(list, seen) }
    }

    fun star(list: List<MessageEntity>, on: Boolean) = op { repo.setStar(list, on) }

    fun delete(list: List<MessageEntity>, done: (() -> Unit)? = null) =
        act(done, if (list.size == 1) "Deleted" else "${list.size} deleted") {
            repo.delete(list)
        }

    fun archive(list: List<MessageEntity>, done: (() -> Unit)? = null) =
        act(done, "Archived") { repo.archive(list) }

    fun reportSpam(list: List<MessageEntity>, done: (() -> Unit)? = null) =
        act(done, "Moved to Spam") { repo.reportSpam(list) }

    fun moveTo(list: List<MessageEntity>, target: FolderEntity, done: (() -> Unit)? = null) =
        act(done, "Moved to ${target.displayName}") { repo.moveTo(list, target.fullName) }

    // ---- blocking ----
    // Optimistic: dismiss immediately; background failures are reported afterwards.

    fun block(address: String, done: (() -> Unit)? = null) {
        // Only the snack text uses the trimmed, lower-cased form; the repository receives the
        // address as given.
        val who = address.trim().lowercase()
        act(done, "Blocked $who") { repo.block(address) }
    }

    fun unblock(address: String) = op { repo.unblock(address) }

    // ---- search ----

    fun search(query: String) {
        if (query.isBlank()) return
        val id = accountId.value
        val fldr = folder.value
        op {
            // Results replace any previous search in one assignment, after every account is
            // searched.
            searchResults = if (id == ALL) {
                // Merged across every account's inbox.
                buildList {
                    // Only each account's INBOX is searched, whatever folder is open.
                    for (a in repo.db.accounts().all()) addAll(repo.search(a.id, "INBOX", query))
                }.sortedWith(DateDescending())
            } else {
                repo.search(id, fldr, query)
            }
        }
    }

    fun clearSearch() { searchResults = null }

    // ---- updates ----

    var updateStatus by mutableStateOf(Remote.status(app)); private set

    /**
     * Read anew on each access, so changes apply without recreating the view model.
     */
    val showPictures get() = Remote.showPictures(getApplication())

    /** Checks for an update and reports the result. */
    fun checkForUpdates() = op {
        // Keep it off the main thread.
        val result = withContext(Dispatchers.IO) { checkRemote() }
        // The same text is stored as the status and shown to the user.
        updateStatus = result
        say(result)
    }

    // ---- attachments ----

    /** Open the file in a matching app. */
    fun openAttachment(m: MessageEntity, a: AttachmentInfo) = op {
        // The attachment is copied into the cache before a content URI can be made for it.
        val file = repo.attachmentToCache(m, a)
        val app = getApplication<Application>()
        // The authority must match a FileProvider declared for "<package>.files", otherwise this
        // call throws and `op` reports it.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            app, "${app.packageName}.files", file,
        )
        // NEW_TASK is needed because the activity starts from the Application context. The read
        // grant lets the chosen app open the content URI.
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
            .setDataAndType(uri, a.mime)
            .addFlags(
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        try {
            app.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            // A missing handler gets this hint instead of `op`'s generic error.
            say("No app on this phone can open that kind of file. Use Save instead.")
        }
    }

    fun saveAttachment(m: MessageEntity, a: AttachmentInfo, uri: android.net.Uri) =
        op {
            repo.attachmentToUri(m, a, uri)
            say("Saved ${a.name}")
        }

    suspend fun importAttachment(uri: android.net.Uri) = repo.importAttachment(uri)

    // ---- compose ----

    private val signatureBlock: String
        get() = Remote.signature(getApplication()).trim()
            .let { if (it.isEmpty()) "" else "\n\n$it" }

    /**
     * Composing is silently skipped when no account exists yet.
     */
    fun compose(to: String = "") {
        val id = writingAccount() ?: return
        push(Screen.Compose(Draft(accountId = id, to = to, body = signatureBlock)))
    }

    /** Opens a compose screen for a mailto: link. */
    fun handleMailto(uri: android.net.Uri) {
        // Malformed links fail quietly; `runCatching` swallows the parse error.
        runCatching {
            val parsed = android.net.MailTo.parse(uri.toString())
            // The saved preference is a second fallback for when the account list has not loaded
            // yet. If neither yields an id, `return` leaves `handleMailto` without opening
            // anything.
            val id = writingAccount()
                ?: prefs.getLong("account", -1L).takeIf { it >= 0 }
                ?: return
            push(
                Screen.Compose(
                    Draft(
                        accountId = id,
                        to = parsed.to.orEmpty(),
                        cc = parsed.cc.orEmpty(),
                        subject = parsed.subject.orEmpty(),
                        body = parsed.body.orEmpty(),
                    ),
                ),
            )
        }
    }

    /**
     * The plain part is preferred. Otherwise the HTML is flattened compactly, and a body with
     * neither part yields an empty string.
     */
    internal fun plainText(b: Body): String =
        b.text ?: HtmlCompat.fromHtml(b.html.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT).toString()

    /**
     * Drops every address equal to `own`, ignoring case, and formats the rest with
     * `UnicodeAddress`. If the list cannot be parsed, it is returned unchanged.
     */
    private fun without(addresses: String, own: String): String = runCatching {
        InternetAddress.parse(addresses, false)
            .filter { !it.address.equals(own, true) }
            .joinToString(", ") { UnicodeAddress(it) }
    }.getOrDefault(addresses)

    fun reply(m: MessageEntity, b: Body, all: Boolean) {
        val own = account(m.accountId)?.email.orEmpty()
        val quoted = plainText(b).lines().joinToString("\n") { QuoteLine(it) }
        val to = if (all) {
            // Reply-all keeps Reply-To plus the other recipients, minus the user's own address.
            // Blank parts are dropped so no stray ", " appears.
            listOf(b.replyTo, without(b.to, own)).filter { it.isNotBlank() }.joinToString(", ")
        } else {
            b.replyTo
        }
        val cc = if (all) without(b.cc, own) else ""
        // The check ignores case, so "RE: Hi" stays as is and "Hi" becomes "Re: Hi".
        val subject = if (m.subject.startsWith("Re:", true)) m.subject else "Re: ${m.subject}"
        val body = "\n\nOn ${longDate(m.date)}, ${m.fromName} <${m.fromAddress}> wrote:\n$quoted"
        push(
            Screen.Compose(
                Draft(
                    accountId = m.accountId, to = to, cc = cc, subject = subject, body = body,
                    inReplyTo = b.messageId,
                    references = listOfNotNull(b.references, b.messageId).joinToString(" ")
                        .takeIf { it.isNotBlank() },
                ),
            ),
        )
    }

    /**
     * Hands off to the `forward(b, m)` overload inside `op`, so its failures are reported as
     * messages.
     */
    fun forward(m: MessageEntity, b: Body) = op { forward(b, m) }

    fun send(d: Draft) {
        // Return to the previous screen immediately; send in the background.
        if (stack.lastOrNull() is Screen.Compose) pop()
        say("Sending…")
        op {
            try {
                repo.send(d.accountId, d.toOutgoing())
                say("Sent")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // On failure the draft is reopened and the error rethrown, so `op` still shows it
                // and clears `busy`. Cancellation does not reopen the draft.
                push(Screen.Compose(d))
                throw e
            }
        }
    }

    fun saveDraft(d: Draft) {
        if (stack.lastOrNull() is Screen.Compose) pop()
        op {
            try {
                // Uses the same pop-then-restore pattern as `send`, so a failed save returns the
                // user to the draft.
                repo.saveDraft(d.accountId, d.toOutgoing())
                say("Draft saved")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                push(Screen.Compose(d))
                throw e
            }
        }
    }
}
