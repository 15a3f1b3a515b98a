/*
 * Its address prefixed with "b", distinct from the "a" keys used for accounts.
 */
package com.garrilio.app.ui

import com.garrilio.app.data.BlockedEntity

internal fun BlockedEntity.SettingsBlockedKey(): Any =
    "b$address"
