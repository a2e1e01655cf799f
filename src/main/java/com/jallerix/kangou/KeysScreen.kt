/*
 * The app's own SSH keys for this company: the list (name, fingerprint), making one (name and an
 * optional passphrase) and deleting one. Private halves stay in Vault (Keys.kt).
 */
package com.jallerix.kangou

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun KeysScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var keys by remember { mutableStateOf(Keys.list(ctx)) }
    var name by remember { mutableStateOf("") }
    var passphrase by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    BackHandler { ConnectManager.go(Page.Home) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        TextButton(onClick = { ConnectManager.go(Page.Home) }, content = Labels.backLabel)
        Text("このアプリの鍵", color = sumi, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = mincho)
        if (keys.isEmpty()) Text("まだ鍵はありません。", color = haido, fontSize = 14.sp)
        keys.forEach { k ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(k.name, color = sumi, fontSize = 15.sp)
                    Text(k.fingerprint, color = haido, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
                TextButton(onClick = { Keys.delete(ctx, k.id); keys = Keys.list(ctx) }, content = Labels.deleteLabel)
            }
            HorizontalDivider(color = sumi.copy(alpha = 0.1f))
        }
        Text("新しい鍵", color = sumi, fontSize = 17.sp, fontFamily = mincho)
        OutlinedTextField(name, { name = it }, label = { Text("鍵の名前") }, singleLine = true,
            colors = fieldColors(), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(passphrase, { passphrase = it }, label = { Text("合言葉（なくてもよい）") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), colors = fieldColors(), modifier = Modifier.fillMaxWidth())
        Button(
            onClick = {
                busy = true
                message = ""
                scope.launch {
                    message = try {
                        val k = withContext(Dispatchers.IO) { Keys.create(ctx, name, passphrase) }
                        name = ""; passphrase = ""
                        "鍵 ${k.name} を作りました。"
                    } catch (e: Exception) {
                        "作れませんでした：${e.message}"
                    }
                    keys = Keys.list(ctx)
                    busy = false
                }
            },
            enabled = name.isNotBlank() && !busy,
            shape = RoundedCornerShape(6.dp),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("鍵を作る") }
        if (message.isNotEmpty()) Text(message, color = if (message.contains("：")) tsuchi else ai, fontSize = 14.sp)
    }
}
