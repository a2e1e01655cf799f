/*
 * Adds another company: the same registration form as Welcome, registered through the service the
 * same way (a running mesh is stopped first). The new account becomes the active one.
 */
package com.jallerix.kangou

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun AddAccountScreen(onConnect: () -> Unit) {
    val labels = Labels
    val before = remember { Mesh.accounts.value.size }
    val count = Mesh.accounts.collectAsState().value.size
    // Registered: the new company is active, back to Home.
    LaunchedEffect(count) { if (count > before) ConnectManager.go(Page.Home) }
    BackHandler { ConnectManager.go(Page.Home) }
    RegisterForm(title = "会社を足す", onConnect = onConnect) {
        Row {
            TextButton(onClick = { ConnectManager.go(Page.Home) }, content = labels.backLabel)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { ConnectManager.go(Page.Home) }, content = labels.cancelLabel)
        }
    }
}
