/*
 * Asks about the host key that ConnectManager.asker is waiting on, over whatever screen is shown.
 */
package com.jallerix.kangou

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

@Composable
fun HostKeyDialog() {
    val p = ConnectManager.hostKeyPrompt.collectAsState().value ?: return
    val changed = p.previous.isNotEmpty()
    AlertDialog(
        onDismissRequest = { p.answer.complete(false) },
        title = { Text(if (changed) "接続先の鍵が変わっています" else "はじめての接続先です") },
        text = {
            Column {
                Text(p.host, color = sumi, fontSize = 15.sp)
                Text("鍵の指紋：${p.fingerprint}", fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                if (changed) Text("前の鍵：${p.previous}", color = tsuchi, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                Text("この鍵を信じてつなぎますか。", fontSize = 14.sp)
            }
        },
        confirmButton = { TextButton(onClick = { p.answer.complete(true) }) { Text("信じてつなぐ", color = ai) } },
        dismissButton = { TextButton(onClick = { p.answer.complete(false) }) { Text("やめる", color = tsuchi) } },
    )
}
