/*
 * The file browser over SFTP or FTP, built from the first commit's parts: openSession opens the
 * session off the main thread, the Reload* functions list folders, FilesScreenItemContent draws the
 * rows, the Dlg states drive the dialogs, FilesScreenRun / FilesScreenUpload / saveDownload do the
 * work, and FilesSessionDisposer closes the session when the screen goes. Over SFTP the server's
 * authorized keys can be listed, added to and removed from.
 */
package com.jallerix.kangou

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.obnetro.gomobile.connect.FileSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

@Composable
fun FilesScreen(req: Request) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val fs = remember { mutableStateOf<FileSession?>(null) }
    val busy = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<FileItem>>(emptyList()) }
    val path = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val dlg = remember { mutableStateOf<Dlg?>(null) }
    val progress = remember { mutableStateOf(0f) }
    val progressLabel = remember { mutableStateOf("") }
    var saving by remember { mutableStateOf<FileItem?>(null) }
    var peerKeys by remember { mutableStateOf<List<PeerKey>>(emptyList()) }
    var mineIds by remember { mutableStateOf<Set<String>>(emptySet()) }

    /** Runs one action on the session; on success the folder is listed again, a failure goes to the status line. */
    fun run(work: suspend (FileSession) -> Unit) {
        val s = fs.value ?: return
        dlg.value = null
        scope.launch {
            busy.value = true
            progressLabel.value = ""
            val r = runCatching { withContext(Dispatchers.IO) { FilesScreenRun(work, s)(this) } }
            busy.value = false
            progressLabel.value = ""
            r.onSuccess { reloadCurrent(fs, busy, items, path, status) }
                .onFailure { status.value = it.message ?: "うまくいきませんでした" }
        }
    }

    LaunchedEffect(Unit) {
        busy.value = true
        status.value = "つないでいます…"
        try {
            val s = withContext(Dispatchers.IO) { openSession(req, ctx) }
            fs.value = s
            ConnectManager.setLiveSftp(s)
            path.value = withContext(Dispatchers.IO) { s.sessionHome() }
            busy.value = false
            reloadCurrent(fs, busy, items, path, status)
        } catch (e: Exception) {
            status.value = e.message ?: "つなげませんでした"
        } finally {
            busy.value = false
        }
    }
    DisposableEffect(Unit) { FilesSessionDisposer(fs) }
    BackHandler { ConnectManager.go(Page.Home) }

    val upload = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) run(FilesScreenUpload(ctx, uri, FilesScreenProgressCallback(progress, progressLabel), path))
    }
    val download = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val item = saving
        saving = null
        if (uri != null && item != null) run { s -> saveDownload(ctx, item, FilesScreenProgressCallback(progress, progressLabel), uri, path, s) }
    }
    fun loadPeerKeys() {
        val s = fs.value ?: return
        scope.launch {
            runCatching {
                val (list, ids) = withContext(Dispatchers.IO) {
                    val a = JSONArray(s.listKeys())
                    (0 until a.length()).map { a.getJSONObject(it) }.map { PeerKey(it.getString("type"), it.getString("fingerprint"), it.optString("comment")) } to
                        matchingKeyIds(Keys.list(ctx), s)
                }
                peerKeys = list
                mineIds = ids
            }.onFailure { status.value = it.message ?: "鍵を読めませんでした" }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { ConnectManager.go(Page.Home) }, content = Labels.backLabel)
            Text("${req.user}@${req.host}", color = sumi, fontSize = 14.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
            if (req.via.isNotEmpty()) Text("記録中", color = tsuchi, fontSize = 12.sp)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { scope.launch { reloadParent(fs, busy, items, path, status) } }, enabled = !busy.value) { Text("上へ") }
            Text(path.value, color = haido, fontSize = 13.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            TextButton(onClick = { dlg.value = Dlg.Mkdir }, enabled = !busy.value && fs.value != null) { Text("フォルダを作る") }
            TextButton(onClick = { upload.launch(arrayOf("*/*")) }, enabled = !busy.value && fs.value != null) { Text("送る") }
            if (req.kind == Kind.Sftp) TextButton(onClick = { dlg.value = Dlg.PeerKeys; loadPeerKeys() }, enabled = !busy.value && fs.value != null) { Text("鍵") }
        }
        if (busy.value && progressLabel.value.isNotEmpty()) {
            if (progress.value >= 0f) LinearProgressIndicator(progress = { progress.value }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = ai)
            else LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = ai)
            Text(progressLabel.value, color = haido, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
        if (status.value.isNotEmpty()) Text(status.value, color = tsuchi, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        val files = items.value
        val row = remember(files) { FilesScreenItemContent(files, scope, busy, path, fs, items, status, dlg) }
        LazyColumn(Modifier.weight(1f)) {
            items(files.size, key = ItemKeyLookup({ (it as FileItem).name }, files), contentType = ItemContentTypeLookup(NoContentType, files)) { row(this, it) }
        }
    }

    when (val d = dlg.value) {
        is Dlg.Actions -> AlertDialog(
            onDismissRequest = { dlg.value = null },
            title = { Text(d.item.name) },
            text = {
                Column {
                    if (!d.item.dir) Text("保存する", color = ai, modifier = Modifier.fillMaxWidth().clickable {
                        dlg.value = null; saving = d.item; download.launch(d.item.name) }.padding(vertical = 10.dp))
                    Text("名前を変える", color = ai, modifier = Modifier.fillMaxWidth().clickable { dlg.value = Dlg.Rename(d.item) }.padding(vertical = 10.dp))
                    Text("消す", color = tsuchi, modifier = Modifier.fillMaxWidth().clickable { dlg.value = Dlg.Delete(d.item) }.padding(vertical = 10.dp))
                }
            },
            confirmButton = { TextButton(onClick = { dlg.value = null }, content = Labels.closeLabel) },
        )
        is Dlg.Mkdir -> NameDialog("新しいフォルダ", "", "作る", dlg) { name -> run { createFolder(it, name, path) } }
        is Dlg.Rename -> NameDialog("名前を変える", d.item.name, "変える", dlg) { name -> run { renameItem(it, d, name, path) } }
        is Dlg.Delete -> AlertDialog(
            onDismissRequest = { dlg.value = null },
            title = { Text("${d.item.name} を消しますか") },
            text = { Text(if (d.item.dir) "フォルダの中身もすべて消えます。" else "元には戻せません。", fontSize = 14.sp) },
            confirmButton = { TextButton(onClick = { run { it.removeFile(d, path) } }, content = Labels.deleteLabel) },
            dismissButton = { TextButton(onClick = { dlg.value = null }, content = Labels.cancelDialogLabel) },
        )
        is Dlg.PeerKeys -> AlertDialog(
            onDismissRequest = { dlg.value = null },
            title = { Text("この接続先が受け入れる鍵") },
            text = {
                Column {
                    if (peerKeys.isEmpty()) Text("登録された鍵はありません。", color = haido, fontSize = 14.sp)
                    val appKeys = Keys.list(ctx)
                    peerKeys.forEach { k ->
                        val mine = appKeys.firstOrNull { it.id in mineIds && it.fingerprint == k.fingerprint }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(k.comment.ifEmpty { k.type } + if (mine != null) "（このアプリの鍵）" else "", color = sumi, fontSize = 14.sp)
                                Text(k.fingerprint, color = haido, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                            }
                            TextButton(onClick = { dlg.value = Dlg.RemoveKey(k, mine, false) }) { Text("外す", color = tsuchi) }
                        }
                    }
                    TextButton(onClick = { dlg.value = Dlg.Register }) { Text("このアプリの鍵を足す") }
                }
            },
            confirmButton = { TextButton(onClick = { dlg.value = null }, content = Labels.closeLabel) },
        )
        is Dlg.Register -> AlertDialog(
            onDismissRequest = { dlg.value = null },
            title = { Text("足す鍵を選ぶ") },
            text = {
                Column {
                    val mine = Keys.list(ctx)
                    if (mine.isEmpty()) Text("このアプリの鍵がありません。鍵の画面で作れます。", color = haido, fontSize = 14.sp)
                    mine.forEach { k ->
                        Text(k.name, color = ai, fontSize = 15.sp, modifier = Modifier.fillMaxWidth().clickable { run { it.installKey(k) } }.padding(vertical = 10.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { dlg.value = null }, content = Labels.closeLabel) },
        )
        is Dlg.RemoveKey -> AlertDialog(
            onDismissRequest = { dlg.value = null },
            title = { Text("この鍵を外しますか") },
            text = {
                Column {
                    Text(d.key.fingerprint, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    if (d.mine != null) Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = d.alsoApp, onCheckedChange = { dlg.value = Dlg.RemoveKey(d.key, d.mine, it) })
                        Text("このアプリからも消す", fontSize = 14.sp)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { run { it.removeKey(d, ctx) } }, content = Labels.deleteLabel) },
            dismissButton = { TextButton(onClick = { dlg.value = null }, content = Labels.cancelDialogLabel) },
        )
        else -> {}
    }
}

@Composable
private fun NameDialog(title: String, start: String, ok: String, dlg: MutableState<Dlg?>, onOk: (String) -> Unit) {
    var name by remember { mutableStateOf(start) }
    AlertDialog(
        onDismissRequest = { dlg.value = null },
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, label = { Text("名前") }, singleLine = true, colors = fieldColors()) },
        confirmButton = { TextButton(onClick = { onOk(name) }, enabled = name.isNotBlank()) { Text(ok, color = ai) } },
        dismissButton = { TextButton(onClick = { dlg.value = null }, content = Labels.cancelDialogLabel) },
    )
}
