/*
 * Shows a card where the user files a timed access request. On entry it loads the allowed
 * destinations off the main thread and preselects the first one; until they arrive it shows only a
 * spinner or the load error, plus a back button. A destination is held as a prefixed string. A
 * gateway destination adds an address field and a routing-mode choice, and the routing mode
 * decides whether the protocol chips are shown. Submitting builds one request object, sends it on
 * the IO dispatcher and either hands the returned string to the caller or shows the error and
 * re-enables the button.
 */
package com.jallerix.kangou

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Colour of the small section labels above each group of inputs.
 */
private val Gray = Color(0xFF6B655C)

/**
 * All state lives in remembered locals, so it survives recomposition but resets when the form
 * leaves composition.
 */
@Composable
private fun RequestForm(
    d: DState,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until loading succeeds; null is what makes the form show only the spinner or
    // error branch.
    var options by remember { mutableStateOf<DOptions?>(null) }
    var optionsError by remember { mutableStateOf("") }
    // The part after the two-character prefix is parsed with toLong on submit, so it must be a
    // numeric id.
    var dest by remember { mutableStateOf("") }           // g:<id> | w:<id>
    var targetUrl by remember { mutableStateOf("") }
    // Only sent when the destination is a gateway; otherwise the request carries null.
    var mode by remember { mutableStateOf("direct") }     // direct | ssh | web
    var proto by remember { mutableStateOf("tcp") }
    var ports by remember { mutableStateOf("") }
    // Kept as text so the chips and the free field share one value; the default "60" matches a
    // chip, so that chip starts selected.
    var minutesText by remember { mutableStateOf("60") }
    var purpose by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once per entry into composition. The default destination is the
    // first group, else the first gateway, else empty: with no groups and a first gateway of id 7
    // it becomes "w:7".
    LaunchedEffect(Unit) {
        val o = withContext(Dispatchers.IO) { loadOptions(context) }
        o.onSuccess {
            options = it
            dest = it.groups.firstOrNull()?.let { g -> "g:${g.id}" }
                ?: it.gateways.firstOrNull()?.let { gw -> "w:${gw.id}" }
                ?: ""
        }.onFailure { optionsError = it.message ?: "行き先を読み込めませんでした" }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .background(paper, RoundedCornerShape(10.dp))
            .border(1.dp, Color(0x2224486B), RoundedCornerShape(10.dp))
            .padding(16.dp),
    ) {
        Text("新しい申請", color = sumi, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = mincho)
        val o = options
        if (o == null) {
            Spacer(Modifier.height(8.dp))
            if (optionsError.isEmpty()) {
                CircularProgressIndicator(
                    Modifier
                        .width(22.dp)
                        .height(22.dp),
                    color = ai,
                    strokeWidth = 2.dp,
                )
            } else Text(optionsError, color = tsuchi, fontSize = 14.sp)
            TextButton(onClick = onBack) { Text("戻る") }
            // Leaving the Column early hides every input until options exist, so nothing below can
            // read a null list.
            return@Column
        }

        Spacer(Modifier.height(10.dp))

        // 行き先
        Text("行き先", color = Gray, fontSize = 14.sp)
        // Submitting stays disabled here too, because dest stays empty.
        if (o.groups.isEmpty() && o.gateways.isEmpty()) {
            Text("申請できる行き先がありません。", color = tsuchi, fontSize = 14.sp)
        }
        o.groups.forEach { g ->
            DestRow("グループ　${g.name}", dest == "g:${g.id}") {
                dest = "g:${g.id}"
                // Choosing a group resets the mode to direct, so a later switch back to a gateway
                // starts without capture.
                mode = "direct"
            }
        }
        o.gateways.forEach { gw ->
            val nets = if (gw.networks.isEmpty()) "" else "（" + gw.networks.joinToString(", ") + "）"
            DestRow("入口　${gw.name}$nets", dest == "w:${gw.id}") {
                // Choosing a gateway keeps whatever mode was last picked.
                dest = "w:${gw.id}"
            }
        }

        val isWeb = dest.startsWith("w:")
        if (isWeb) {
            OutlinedTextField(
                value = targetUrl,
                onValueChange = { targetUrl = it },
                label = { Text("開くアドレス（例: https://intranet:8443/）") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                colors = fieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Text("通し方", color = Gray, fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip("そのまま", mode == "direct") { mode = "direct" }
                Chip("SSH（記録つき）", mode == "ssh") { mode = "ssh" }
                Chip("Web（記録つき）", mode == "web") { mode = "web" }
            }
        }

        // Captured routing applies only to gateway destinations. In that case the protocol chips
        // are hidden, and protocol and ports go out as null.
        val captured = isWeb && (mode == "ssh" || mode == "web")
        if (!captured) {
            Spacer(Modifier.height(8.dp))
            Text("通すもの", color = Gray, fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip("TCP", proto == "tcp") { proto = "tcp" }
                Chip("UDP", proto == "udp") { proto = "udp" }
                Chip("すべて", proto == "all") { proto = "all" }
            }
        }

        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = ports,
            onValueChange = { ports = it },
            label = {
                Text(if (captured) "口（空なら ${if (mode == "ssh") "22" else "80・443"}）" else "口（例 22, 443, 8000-8100）")
            },
            singleLine = true,
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(8.dp))
        Text("時間（分）", color = Gray, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is highlighted only when the text equals its value exactly, so typing "45"
            // leaves none selected.
            listOf("5", "30", "60", "240", "480").forEach { m ->
                Chip(m, minutesText == m) { minutesText = m }
            }
        }
        OutlinedTextField(
            value = minutesText,
            onValueChange = { v -> minutesText = v.filter { it.isDigit() }.take(5) },
            label = { Text("分") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = purpose,
            onValueChange = { purpose = it.take(500) },
            label = { Text("理由（何をするか。管理者が見ます）") },
            minLines = 2,
            colors = fieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )

        if (error.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(error, color = tsuchi, fontSize = 14.sp)
        }
        Spacer(Modifier.height(12.dp))

        // An empty field becomes 0, which fails the range check.
        val minutes = minutesText.toIntOrNull() ?: 0
        // 10080 minutes is seven days. A gateway destination also needs a non-blank address.
        val canSubmit = dest.isNotEmpty() && purpose.isNotBlank() &&
            minutes in 1..10080 && (!isWeb || targetUrl.isNotBlank())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = {
                    submitting = true
                    error = ""
                    val destKind: String
                    val destId: Long
                    if (dest.startsWith("w:")) {
                        // Drops the "w:" or "g:" prefix: "w:12" gives kind wgw and id 12.
                        destKind = "wgw"; destId = dest.substring(2).toLong()
                    } else {
                        destKind = "grp"; destId = dest.substring(2).toLong()
                    }
                    val d2 = DToCreate(
                        destKind = destKind,
                        destId = destId,
                        minutes = minutes,
                        purpose = purpose.trim(),
                        targetUrl = if (isWeb) targetUrl.trim() else null,
                        mode = if (isWeb) mode else null,
                        protocol = if (captured) null else proto,
                        ports = if (captured) null else ports.trim(),
                    )
                    scope.launch {
                        // The network call runs on the IO dispatcher; the result is handled back
                        // on the composition scope, so state writes stay on the main thread.
                        val r = withContext(Dispatchers.IO) { createTicket(context, d2) }
                        // On success submitting stays true, so the button stays disabled while the
                        // caller moves on with the returned string.
                        r.onSuccess { onCreated(it) }
                            .onFailure {
                                // On failure the message is shown and the button is re-enabled for
                                // another try.
                                error = it.message ?: "申請できませんでした"
                                submitting = false
                            }
                    }
                },
                enabled = canSubmit && !submitting,
                shape = RoundedCornerShape(6.dp),
                modifier = Modifier.weight(1f).height(48.dp),
            ) {
                // The spinner replaces the label while a request is pending.
                if (submitting) {
                    CircularProgressIndicator(Modifier.width(20.dp).height(20.dp), color = kinari, strokeWidth = 2.dp)
                } else Text("申請する")
            }
            // Back is never disabled, so the user can leave even while a submission is pending.
            OutlinedButton(onClick = onBack, shape = RoundedCornerShape(6.dp),
                modifier = Modifier.height(48.dp)) { Text("戻る") }
        }
    }
}
