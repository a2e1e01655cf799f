/*
 * The signed-in side of the app. RoutedHome shows the screen of ConnectManager's page; HomeScreen is
 * the mesh's state, my address, the peers, the gates' grants, the recent connections and the
 * company's settings.
 */
package com.jallerix.kangou

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun RoutedHome(onConnect: () -> Unit, onDisconnect: () -> Unit, onLeaveMesh: () -> Unit) {
    // One connect on start while auto-start is on; saveable, so a rotation does not connect again.
    var autoTried by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (!autoTried) {
            autoTried = true
            if (Mesh.autoStart.value && Mesh.state.value == MeshState.Idle) onConnect()
        }
    }
    when (ConnectManager.page.collectAsState().value) {
        Page.Requests -> RequestsScreen()
        Page.Setup -> SetupScreen()
        Page.Terminal -> ConnectManager.request?.let { TerminalScreen(it) } ?: HomeScreen(onConnect, onDisconnect, onLeaveMesh)
        Page.Files -> ConnectManager.request?.let { FilesScreen(it) } ?: HomeScreen(onConnect, onDisconnect, onLeaveMesh)
        Page.Keys -> KeysScreen()
        Page.AddAccount -> AddAccountScreen(onConnect)
        Page.Home -> HomeScreen(onConnect, onDisconnect, onLeaveMesh)
    }
}

@Composable
fun HomeScreen(onConnect: () -> Unit, onDisconnect: () -> Unit, onLeaveMesh: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val labels = Labels
    val state by Mesh.state.collectAsState()
    val myIp by Mesh.myIp.collectAsState()
    val peers by Mesh.peers.collectAsState()
    val accounts by Mesh.accounts.collectAsState()
    val activeId by Mesh.activeId.collectAsState()
    val autoStart by Mesh.autoStart.collectAsState()
    val gates by ConnectManager.gates.collectAsState()
    val recents by ConnectManager.recents.collectAsState()
    val copied = remember { mutableStateOf("") }
    var choosing by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { ConnectManager.loadRecents(ctx) }
    // Home re-measures the gates whenever it shows while connected.
    LaunchedEffect(state, peers) {
        if (state == MeshState.Connected) refreshGatesOnHome(ctx, peers.map { it.ip })
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.mark_k), contentDescription = null, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text("KANGOU", color = ai, fontSize = 24.sp, fontFamily = mincho, fontWeight = FontWeight.Bold)
                Text(accounts.firstOrNull { it.id == activeId }?.name.orEmpty(), color = haido, fontSize = 13.sp)
            }
            TextButton(onClick = { ConnectManager.go(Page.Keys) }, content = labels.keyLabel)
        }
        Spacer(Modifier.height(12.dp))

        AlertBanner()

        Text(state.label, color = if (state == MeshState.Connected) ai else sumi, fontSize = 22.sp, fontFamily = mincho)
        if (myIp.isNotEmpty()) Text(myIp, color = sumi, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(10.dp))
        if (state == MeshState.Idle || state == MeshState.NoNetwork) {
            Button(
                onClick = { scope.launch { connectWhenIdle(ctx, onConnect) } },
                shape = RoundedCornerShape(6.dp), modifier = Modifier.fillMaxWidth().height(52.dp),
                content = labels.connect,
            )
        } else {
            OutlinedButton(
                onClick = onDisconnect,
                shape = RoundedCornerShape(6.dp), modifier = Modifier.fillMaxWidth().height(52.dp),
                content = labels.disconnect,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("開いたら自動でつなぐ", color = sumi, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Switch(checked = autoStart, onCheckedChange = { Mesh.setAutoStart(ctx, it) },
                colors = SwitchDefaults.colors(checkedTrackColor = ai))
        }
        Spacer(Modifier.height(16.dp))

        RequestsSummary()
        Spacer(Modifier.height(20.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f)) { labels.connectToDeviceOrFile(this) }
            TextButton(onClick = { ConnectManager.openSetup(null) }, content = labels.enterDestinationAndConnect)
        }
        if (peers.isEmpty()) Text("つながっている相手はまだいません。", color = haido, fontSize = 14.sp)
        peers.forEachIndexed { n, p ->
            if (n > 0) HorizontalDivider(color = sumi.copy(alpha = 0.1f))
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(p.name, color = sumi, fontSize = 15.sp)
                    Text(
                        if (copied.value == p.ip) "コピーしました" else p.ip,
                        color = ai, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                        modifier = Modifier.clickable {
                            clipboard.setText(AnnotatedString(p.ip))
                            copied.value = p.ip
                            scope.launch { clearCopiedAfterDelay(p, copied) }
                        },
                    )
                    val how = listOf(p.status, p.how).filter { it.isNotEmpty() }.joinToString("・")
                    if (how.isNotEmpty()) Text(how, color = haido, fontSize = 12.sp)
                }
                TextButton(onClick = { ConnectManager.openSetup(Recent(Kind.Ssh, p.ip, 22, "", "")) }, content = labels.deviceLabelInList)
                TextButton(onClick = { ConnectManager.openSetup(Recent(Kind.Sftp, p.ip, 22, "", "")) }, content = labels.fileLabelInList)
            }
        }

        if (gates.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text("入口から許可された行き先", color = sumi, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = mincho)
            gates.forEach { g ->
                val port = g.ports.firstOrNull() ?: 22
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(g.dest, color = sumi, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                        Text("口 ${g.ports.joinToString(",")}　入口 ${g.gate}　${g.expires}", color = haido, fontSize = 12.sp)
                    }
                    TextButton(onClick = { ConnectManager.openSetup(Recent(Kind.Ssh, g.dest, port, "", g.gate)) }, content = labels.deviceLabel)
                    TextButton(onClick = { ConnectManager.openSetup(Recent(Kind.Sftp, g.dest, port, "", g.gate)) }, content = labels.fileLabel)
                }
            }
        }

        if (recents.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text("最近のつなぎ先", color = sumi, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = mincho)
            recents.forEach { r ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("${r.kind.label}　${r.user}@${r.host}:${r.port}", color = sumi, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { ConnectManager.openSetup(r) }, content = labels.connectSmallLabel)
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        HorizontalDivider(color = sumi.copy(alpha = 0.1f))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { choosing = true }) { labels.selectCompany() }
            TextButton(onClick = { ConnectManager.go(Page.AddAccount) }, content = labels.addCompanyLabel)
        }
        TextButton(onClick = { leaving = true }) { Text("この会社から離れる", color = tsuchi) }
    }

    if (choosing) {
        AlertDialog(
            onDismissRequest = { choosing = false },
            title = labels.selectCompany,
            text = {
                Column {
                    accounts.forEach { a ->
                        Text(
                            (if (a.id == activeId) "● " else "○ ") + a.name.ifEmpty { a.url },
                            color = if (a.id == activeId) ai else sumi, fontSize = 16.sp,
                            modifier = Modifier.fillMaxWidth().clickable { Mesh.setActive(ctx, a.id); choosing = false }.padding(vertical = 8.dp),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { choosing = false }, content = labels.closeLabel) },
        )
    }
    if (leaving) {
        AlertDialog(
            onDismissRequest = { leaving = false },
            title = { Text("この会社から離れますか") },
            text = { Text("このスマホの登録を消します。もう一度入るには、登録用の鍵が要ります。", fontSize = 14.sp) },
            confirmButton = { TextButton(onClick = { leaving = false; onLeaveMesh() }, content = labels.deleteLabel) },
            dismissButton = { TextButton(onClick = { leaving = false }, content = labels.cancelDialogLabel) },
        )
    }
}
