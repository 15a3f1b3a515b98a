/*
 * Returns whatever Remote.check gives for the application context with flag true.
 */
package com.garrilio.app.ui

import com.garrilio.app.update.Remote

internal suspend fun MainViewModel.checkRemote(): String = Remote.check(getApplication(), true)
