package com.garrilio.app.ui

import com.garrilio.app.data.MessageEntity

// Every message row shares the same (null) content type.
internal val NoMessageContentType: (MessageEntity) -> Any? = { _ -> null }
