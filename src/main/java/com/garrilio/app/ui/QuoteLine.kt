package com.garrilio.app.ui

/** Quote a line of a body with "> " for a reply. */
internal object QuoteLine : (String) -> CharSequence { override fun invoke(s: String) = "> $s" }
