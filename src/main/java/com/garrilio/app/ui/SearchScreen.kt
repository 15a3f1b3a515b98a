package com.garrilio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Searches the server: All Mail (else the current folder), or every inbox in the unified view. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(vm: MainViewModel) {
    val accounts by vm.accounts.collectAsStateWithLifecycle()
    val accountId by vm.accountId.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    val emails = remember(accounts) { accounts.orEmpty().associate { it.id to it.email } }
    val leave = { vm.clearSearch(); vm.pop() }
    BackHandler { leave() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    OutlinedTextField(
                        query, { query = it }, placeholder = { Text("Search mail") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { vm.search(query) }),
                    )
                },
                navigationIcon = { IconButton(onClick = leave) { Icon(Icons.Filled.ArrowBack, "Back") } },
                actions = { IconButton(onClick = { vm.search(query) }) { Icon(Icons.Filled.Search, "Search") } },
                colors = appBarColors(),
            )
        },
    ) { pad ->
        Box(Modifier.padding(pad)) {
            SearchResultsContent(vm.searchResults, accountId == MainViewModel.ALL, emails, vm)
        }
    }
}
