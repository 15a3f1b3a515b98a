package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity
import kotlin.comparisons.compareValues

/** Newest first. */
internal class DateDescending : Comparator<MessageEntity> {
    override fun compare(a: MessageEntity, b: MessageEntity) = compareValues(b.date, a.date)
}
