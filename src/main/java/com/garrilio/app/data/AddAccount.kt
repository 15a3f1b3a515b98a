package com.garrilio.app.data

import com.garrilio.app.mail.Credentials
import com.garrilio.app.mail.MailClient

/** Logs in to a new mailbox with an app password, saves it if that works, and refreshes its folders. */
suspend fun Repository.addAccount(email: String, password: String, displayName: String): Long = io {
    val clean = email.trim()
    // Every space is dropped, so an app password entered in spaced groups is still accepted.
    val secret = password.replace(" ", "")
    check(clean.isNotEmpty() && secret.isNotEmpty()) { "Enter the email address and the app password" }
    // Addresses are compared ignoring case, so one mailbox cannot be added twice under different
    // capitalisation.
    check(db.accounts().all().none { it.email.equals(clean, ignoreCase = true) }) {
        "That mailbox has already been added"
    }

    val candidate = MailClient(Credentials(clean, secret, displayName.trim(), server()))
    // Only a client that failed to log in is closed; a working one is kept for this account.
    try { candidate.verify() } catch (e: Throwable) { candidate.close(); throw e }

    // The row is written only after a successful login, and the password is stored encrypted.
    val id = db.accounts().insert(AccountEntity(email = clean, displayName = displayName.trim(), encPassword = Crypto.encrypt(secret)))
    clients[id] = candidate
    // A failed folder refresh is ignored: the account stays added and its id is still returned.
    runCatching { refreshFolders(id) }
    id
}
