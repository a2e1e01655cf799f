/*
 * Where to connect: kind, host, port, user, password or a key (a key file, or one of the app's own
 * keys), passphrase. つなぐ hands a Request to ConnectManager, records it as a recent connection and
 * opens the terminal (SSH) or the file browser (SFTP, FTP). Opened from a peer, a gate row or a
 * recent, the form starts from ConnectManager.draft.
 */
package com.jallerix.kangou

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun defaultPort(k: Kind) = if (k == Kind.Ftp) 21 else 22

@Composable
fun SetupScreen() {
    val ctx = LocalContext.current
    val labels = SetupLabels
    val d = remember { ConnectManager.draft }
    var kind by remember { mutableStateOf(d?.kind ?: Kind.Ssh) }
    var host by remember { mutableStateOf(d?.host.orEmpty()) }
    var port by remember { mutableStateOf((d?.port ?: defaultPort(kind)).toString()) }
    var user by remember { mutableStateOf(d?.user.orEmpty()) }
    var password by remember { mutableStateOf("") }
    var privateKey by remember { mutableStateOf("") }
    var passphrase by remember { mutableStateOf("") }
    var keyName by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    val via = d?.via.orEmpty()
    val appKeys = remember { Keys.list(ctx) }
    val pickKey = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) try {
            privateKey = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
            keyName = ctx.displayName(uri) ?: "鍵のファイル"
            error = ""
        } catch (e: Exception) {
            error = e.message ?: "鍵のファイルを読めませんでした"
        }
    }
    BackHandler { ConnectManager.go(Page.Home) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        TextButton(onClick = { ConnectManager.go(Page.Home) }, content = labels.backLabel)
        Text("つなぎ先", color = sumi, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = mincho)
        if (via.isNotEmpty()) Text("入口 $via を通ります。この接続は記録されます。", color = tsuchi, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Kind.values().forEach { k ->
                FilterChip(
                    selected = kind == k,
                    onClick = { if (port == defaultPort(kind).toString()) port = defaultPort(k).toString(); kind = k },
                    label = { Text(k.label, fontSize = 12.sp) },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = ai, selectedLabelColor = kinari),
                )
            }
        }
        OutlinedTextField(host, { host = it }, label = labels.destinationLabel, singleLine = true,
            colors = fieldColors(), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(port, { v -> port = v.filter { it.isDigit() }.take(5) }, label = labels.portLabel, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = fieldColors(), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(user, { user = it }, label = labels.userLabel, singleLine = true,
            colors = fieldColors(), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(password, { password = it }, label = labels.passwordLabel, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), colors = fieldColors(), modifier = Modifier.fillMaxWidth())
        if (kind != Kind.Ftp) {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                OutlinedButton(onClick = { pickKey.launch(arrayOf("*/*")) }, content = labels.pickKeyFileLabel)
                Spacer(Modifier.width(8.dp))
                Text(keyName, color = haido, fontSize = 13.sp)
            }
            if (appKeys.isNotEmpty()) {
                Text("このアプリの鍵", color = haido, fontSize = 13.sp)
                appKeys.forEach { k ->
                    FilterChip(
                        selected = keyName == k.name && privateKey.isNotEmpty(),
                        onClick = {
                            Keys.secret(ctx, k.id)?.let { (pk, pp) -> privateKey = pk; passphrase = pp; keyName = k.name }
                        },
                        label = { Text("鍵 ${k.name}", fontSize = 13.sp) },
                    )
                }
            }
            OutlinedTextField(passphrase, { passphrase = it }, label = labels.passphraseLabel, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), colors = fieldColors(), modifier = Modifier.fillMaxWidth())
        }
        if (error.isNotEmpty()) Text(error, color = tsuchi, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Button(
            onClick = {
                val p = port.toIntOrNull() ?: defaultPort(kind)
                val pk = if (kind == Kind.Ftp) "" else privateKey
                ConnectManager.request = Request(kind, host.trim(), p, user.trim(), password, pk, if (pk.isEmpty()) "" else passphrase, via)
                ConnectManager.addRecent(ctx, Recent(kind, host.trim(), p, user.trim(), via))
                ConnectManager.go(if (kind == Kind.Ssh) Page.Terminal else Page.Files)
            },
            enabled = host.isNotBlank(),
            shape = RoundedCornerShape(6.dp),
            modifier = Modifier.fillMaxWidth().height(52.dp),
            content = labels.connectLabel,
        )
    }
}
