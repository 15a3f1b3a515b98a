/*
 * Passes each submitted text unchanged to the view model's compose method.
 */
package com.garrilio.app.ui

internal class ComposeCallback(private val vm: MainViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        vm.compose(text)
    }
}
