package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.mail.AuthenticationFailedException

/** A stable per-message key. */
fun MessageEntity.key() = "$accountId|$folder|$uid"

/** Short, friendly date for list rows: a time today, a day and month this year, else a full date. */
fun shortDate(ms: Long): String {
    val now = Calendar.getInstance()
    val d = Calendar.getInstance().apply { timeInMillis = ms }
    return when {
        now.get(Calendar.YEAR) == d.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == d.get(Calendar.DAY_OF_YEAR) ->
            DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))
        now.get(Calendar.YEAR) == d.get(Calendar.YEAR) -> SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(ms))
        else -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(ms))
    }
}

/** Full date/time for an opened message's detail header. */
fun longDate(ms: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

/** Turn an exception into a plain English sentence a non-technical user can act on. */
fun friendly(e: Throwable): String {
    var c: Throwable? = e
    repeat(8) {
        when {
            c is AuthenticationFailedException ->
                return "Gmail did not accept that login. Check the email address, and use a 16-letter app password (not your normal Google password)."
            c is UnknownHostException || c is ConnectException || c is SocketTimeoutException ->
                return "Can't reach the mail server. Check the internet connection and try again."
        }
        c = c?.cause
    }
    return e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
}
