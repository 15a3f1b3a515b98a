package com.garrilio.app.ui

import com.garrilio.app.data.AccountEntity

/**
 * Its id prefixed with "a", distinct from the "b" keys used for blocked addresses.
 */
internal fun AccountEntity.SettingsAccountKey(): Any = "a$id"
