package com.garrilio.app.ui

import javax.mail.internet.InternetAddress

// An address in its Unicode form, for joining into a list.
internal object UnicodeAddress : (InternetAddress) -> CharSequence { override fun invoke(a: InternetAddress) = a.toUnicodeString() }
