/*
 * Renders two Compose pieces from the shared Mesh.device state: a warning area that shows a banner
 * for a company lockdown or a quarantine of this device, and a summary of connection requests with
 * a button to the requests page. Both collect the same flow, so they redraw whenever the device
 * state changes. While that state is null, the banners are hidden and the button is disabled.
 */
package com.jallerix.kangou

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val Gray = Color(0xFF6B655C)

/** 会社からの遮断・隔離の知らせ。 */
@Composable
fun AlertBanner() {
    val device by Mesh.device.collectAsState()
    // A null state returns before drawing anything, so no banner appears until the device state
    // arrives.
    val s = device ?: return
    // With neither lockdown nor quarantine set, it returns early so the padded column is not drawn
    // at all.
    if (s.lockdown == null && s.quarantine == null) return

    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // If both are set, the lockdown banner comes first and the quarantine banner follows 8dp
        // below.
        s.lockdown?.let { Banner("会社全体が遮断されています", "ほかの端末とはつながりません。故障ではありません。", it.reason) }
        s.quarantine?.let { Banner("この端末は隔離されています", "ほかの端末とはつながりません。故障ではありません。", it.reason) }
    }
}

@Composable
private fun Banner(title: String, body: String, reason: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFF6E7DC), RoundedCornerShape(8.dp))
            .border(1.dp, tsuchi, RoundedCornerShape(8.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = Color(0xFF7A4A2E), fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = mincho)
        Spacer(Modifier.height(4.dp))
        Text(body, color = sumi, fontSize = 13.sp)
        // A blank reason drops the reason line. Any other reason is shown trimmed.
        if (reason.isNotBlank()) {
            Text("理由：${reason.trim()}", color = sumi, fontSize = 13.sp)
        }
    }
}

/** 接続の申請の要約（承認待ち・許可中の件数）と、申請画面へのボタン。未接続の間はボタンを押せない。 */
@Composable
fun RequestsSummary() {
    val s by Mesh.device.collectAsState()
    // The current time in whole seconds, read only when this composes, so the counts update only
    // on recomposition.
    val now = System.currentTimeMillis() / 1000
    Text("接続の申請", color = sumi, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = mincho)
    Spacer(Modifier.height(4.dp))
    // A local copy lets Kotlin smart-cast to non-null, which it cannot do on a delegated property.
    val s2 = s
    if (s2 == null) {
        Text("つないでいる間、ここから行き先を申請できます。", color = Gray, fontSize = 14.sp)
    } else {
        val pending = s2.requests.count { it.status == "pending" }
        // Approved requests count only while remainingSec, adjusted by the state's skew, is above
        // zero. An approved request at zero is left out.
        val approved = s2.requests.filter { it.status == "approved" && DeviceApi.remainingSec(it, s2.skewSec, now) > 0 }
        val summary = if (pending == 0 && approved.isEmpty()) "承認待ち・許可中の申請はありません。" else
            "承認待ち $pending 件・許可中 ${approved.size} 件"
        Text(summary, color = sumi, fontSize = 14.sp)
    }
    Spacer(Modifier.height(8.dp))
    OutlinedButton(
        onClick = { ConnectManager.go(Page.Requests) },
        modifier = Modifier.fillMaxWidth().height(46.dp), enabled = s != null,
        shape = RoundedCornerShape(6.dp),
    ) { Text("申請画面へ", fontSize = 16.sp) }
}

/*
 * Compose screen that shows the connected device's own connection requests, opens a form for a new
 * one and withdraws existing ones. It follows Mesh.device, and with no device it shows only a
 * notice. Remembered state is shared by the list items, the form callbacks and the confirmation
 * dialog: the clock, the form toggle, the outcome message, the id being worked on and the request
 * awaiting confirmation. An item's cancel callback goes through runAction, which runs cancelReq on
 * Dispatchers.IO. Its select callback instead opens the dialog, whose confirm button hands the
 * same states to confirmFinish.
 */

/**
 * The request screen. A connection is requested and withdrawn here.
 *
 * It shows the device CONNECT already holds and the device's own requests.
 * A request can be selected and its withdrawal confirmed.
 */
@Composable
fun RequestsScreen() {
    // Handed to cancelReq and confirmFinish, and also a key of the cancel callback's remember.
    val context = LocalContext.current
    // Any new value from Mesh.device recomposes the whole screen, including the null check below.
    val device by Mesh.device.collectAsState()
    // Tied to this composition, so coroutines started by runAction are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Wall-clock seconds, refreshed while the screen is open.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // True while RequestForm replaces the new-request button.
    var formActive by remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    // Id of the request whose action is running; empty means none, and only the matching
    // RequestItem is drawn as selected.
    val selectedIdState = remember { mutableStateOf("") }
    val selectedId by selectedIdState
    // Non-null exactly while the withdrawal dialog is shown for this request.
    val confirmRequestState = remember { mutableStateOf<DReq?>(null) }
    var confirmRequest by confirmRequestState

    // Pokes the device once on entry, then refreshes the clock every 20 s.
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition, since the Unit key never changes.
        KangouVpnService.pokeDevice()
        // The loop ends only when the effect is cancelled as the screen leaves; every tick changes
        // now and so recomposes the list.
        while (true) {
            now = System.currentTimeMillis() / 1000
            delay(20_000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = { ConnectManager.go(Page.Home) },
                // No content padding, so the back arrow starts at the left edge.
                contentPadding = PaddingValues(0.dp),
                content = {
                    Text("‹", color = sumi, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                },
            )
            // Fills the rest of the row, keeping the back arrow at the start.
            Spacer(Modifier.weight(1f))
        }
        Text("接続の申請", color = sumi, fontSize = 24.sp,
            fontWeight = FontWeight.Bold, fontFamily = mincho)
        Spacer(Modifier.height(10.dp))

        AlertBanner()

        // Local copy because the delegated device property cannot be smart-cast; after the check
        // dev is non-null for the rest of the column.
        val dev = device
        if (dev == null) {
            Text("KANGOU につないでいる間だけ、申請できます。",
                color = Gray, fontSize = 14.sp)
            // Leaves only the Column lambda; the dialog below is still composed if a request is
            // pending.
            return@Column
        }

        // Outcome of the last action; a full-width colon marks a failure.
        if (message.isNotEmpty()) {
            // The color depends only on this character, so success texts passed to act must not
            // contain a full-width colon.
            Text(message, color = if (message.contains("：")) tsuchi else ai,
                fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
        }

        if (formActive) {
            // onSubmitted hides the form and shows its message in the line above, under the same
            // color test.
            RequestForm(
                d = dev,
                onBack = { formActive = false },
                onCreated = { m ->
                    formActive = false
                    message = m
                },
            )
        } else {
            // New connection; disabled while the device is quarantined.
            Button(
                onClick = { formActive = true; message = "" },
                enabled = dev.quarantine == null,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(6.dp),
                content = { Text("新しく申請する", fontSize = 16.sp) },
            )
            // Explains the disabled button; the same quarantine test drives both.
            if (dev.quarantine != null) {
                Text("隔離されている間は、申請できません。",
                    color = tsuchi, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(20.dp))

        Text("自分の申請", color = sumi, fontSize = 18.sp,
            fontWeight = FontWeight.Bold, fontFamily = mincho)
        Spacer(Modifier.height(6.dp))

        if (dev.requests.isEmpty()) {
            Text("まだ申請はありません。", color = Gray, fontSize = 14.sp)
        }

        // Dividers go only between items, never above the first.
        dev.requests.forEachIndexed { n, req ->
            if (n > 0) {
                HorizontalDivider(color = Color(0x1A2B2B2B))
            }
            // Keyed on scope, req and context so the lambda is rebuilt when the request object
            // changes, instead of keeping a stale one.
            val onCancelRequest = remember(scope, req, context) {
                {
                    runAction(scope, selectedIdState, messageState, req.id,
                        "取り下げられませんでした", "取り下げました。") {
                        cancelReq(context, req)
                    }
                }
            }
            // Selecting withdraws nothing; it only opens the confirmation dialog for req.
            val onSelectRequest = remember(req) {
                { confirmRequest = req }
            }
            // skewSec comes from dev.skewSec and now from the 20-second clock; busy is true only
            // while an action for this request runs.
            RequestItem(
                req = req,
                skewSec = dev.skewSec,
                now = now,
                busy = selectedId == req.id,
                onPrimary = onCancelRequest,
                onSecondary = onSelectRequest,
            )
        }
    }

    // The confirmation dialog comes after the page content, above it.
    confirmRequest?.let { pending ->
        AlertDialog(
            onDismissRequest = { confirmRequest = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmFinish(pending, confirmRequestState, context,
                            scope, selectedIdState, messageState)
                    },
                    content = { Text("終わらせる", color = tsuchi) },
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmRequest = null },
                    content = { Text("やめる", color = sumi) },
                )
            },
            title = { Text("許可を終わらせますか") },
            text = {
                Text(
                    "${pending.dest} への許可を、いま終わらせます。もう一度つなぐには、新しく申請が要ります。",
                    fontSize = 14.sp,
                )
            },
        )
    }
}

/*
 * Renders one access request as a row: the remaining seconds from DeviceApi decide the status
 * text, its color and whether an action is offered. Below the destination it shows a one-line
 * scope summary and any non-blank reason. Pending or still-active requests get one action: a
 * spinner while busy, otherwise a button that calls onPrimary when pending or onSecondary when
 * active.
 */

@Composable
private fun RequestItem(
    req: DReq,
    now: Long,
    skewSec: Long,
    busy: Boolean,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    // 許可の残り秒数
    val remainSec = DeviceApi.remainingSec(req, skewSec, now)
    // An approved request whose remaining time has reached zero is not active, so it is drawn in
    // Gray and gets no action.
    val active = req.status == "approved" && remainSec > 0
    // The expiry branch must come first, so remainingText is only ever called with a positive
    // remainSec.
    val statusText = when {
        req.status == "approved" && remainSec <= 0 -> "期限切れ"
        req.status == "approved" -> "許可中（${DeviceApi.remainingText(remainSec)}）"
        else -> DeviceApi.statusLabel(req, skewSec)
    }
    val statusColor = when {
        active -> ai
        req.status == "pending" -> tsuchi
        else -> Gray
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty destination shows a dash so the row never has a blank title.
            Text(req.dest.ifEmpty { "—" }, Modifier.weight(1f), color = sumi, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(statusText, color = statusColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        val modeLabel = when (req.mode) { "ssh" -> "SSH（記録つき）"; "web" -> "Web（記録つき）"; else -> "そのまま" }
        val scope = buildString {
            append(modeLabel)
            if (req.protocol.isNotEmpty() && req.mode != "ssh" && req.mode != "web") append("　${req.protocol.uppercase()}")
            if (req.ports.isNotEmpty()) append("　口 ${req.ports.joinToString(",")}")
            append("　${req.minutes} 分")
        }
        Text(scope, color = Gray, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
        if (req.reason.isNotBlank()) Text(req.reason, color = sumi, fontSize = 13.sp)
        if (req.status == "pending" || active) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top) {
                // While busy the spinner replaces the button, so it cannot be tapped again until
                // the caller clears busy.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = ai, strokeWidth = 2.dp)
                } else if (req.status == "pending") {
                    OutlinedButton(
                        onPrimary,
                        shape = RoundedCornerShape(6.dp),
                    ) { Text("申請中") }
                } else {
                    OutlinedButton(
                        onSecondary,
                        shape = RoundedCornerShape(6.dp),
                    ) { Text("許可中") }
                }
            }
        }
    }
}

/*
 * Shows a card where the user files a timed access request. On entry it loads the allowed
 * destinations off the main thread and preselects the first one; until they arrive it shows only a
 * spinner or the load error, plus a back button. A destination is held as a prefixed string. A
 * gateway destination adds an address field and a routing-mode choice, and the routing mode
 * decides whether the protocol chips are shown. Submitting builds one request object, sends it on
 * the IO dispatcher and either hands the returned string to the caller or shows the error and
 * re-enables the button.
 */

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
    // The part after the two-character prefix is the option's id.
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
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState

    // Keyed on Unit, so it runs once per entry into composition. The default destination is the
    // first group, else the first gateway, else empty: with no groups and a first gateway of id 7
    // it becomes "w:7".
    LaunchedEffect(Unit) {
        val o = withContext(Dispatchers.IO) { loadDeviceOptions(context) }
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

        val isGateway = dest.startsWith("w:")
        if (isGateway) {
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
        val captured = isGateway && (mode == "ssh" || mode == "web")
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
            minutes in 1..10080 && (!isGateway || targetUrl.isNotBlank())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = {
                    // submitRequestForm raises submitting and clears the error; submitRequest
                    // lowers it again and either hands its message to onCreated or shows the error.
                    submitRequestForm(
                        gateway = isGateway, captured = captured, minutes = minutes, scope = scope,
                        submitting = submittingState, error = errorState,
                        dest = mutableStateOf(dest), targetUrl = mutableStateOf(targetUrl),
                        mode = mutableStateOf(mode), proto = mutableStateOf(proto),
                        ports = mutableStateOf(ports), purpose = mutableStateOf(purpose),
                        context = context, onResult = onCreated,
                    )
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

/*
 * Supplies two small Compose widgets for a request screen, a full-width radio row and a filter
 * chip, both tinted with the ai color, plus a routine that turns form state into DRequestParams
 * and submits it. submitRequestForm sets the submitting flag and clears the error, reads every
 * field, then launches sendRequest in the caller's scope. The MutableState holders are shared with the
 * caller's UI, so it sees submitting and error changes as they happen.
 */
@Composable
private fun DestRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // The text takes weight 1f, so it fills whatever width remains after the radio button.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick,
            colors = RadioButtonDefaults.colors(selectedColor = ai))
        Text(text, modifier = Modifier.weight(1f), color = sumi, fontSize = 15.sp)
    }
}

@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Only the selected state is recolored (ai container, kinari label); unselected chips keep
    // FilterChip defaults.
    FilterChip(selected = selected, onClick = onClick,
        label = { Text(text, fontSize = 13.sp) },
        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = ai, selectedLabelColor = kinari))
}

// Builds the request parameters from the form fields and submits them in the given scope.
private fun submitRequestForm(
    gateway: Boolean, captured: Boolean, minutes: Int, scope: CoroutineScope,
    submitting: MutableState<Boolean>, error: MutableState<String>, dest: MutableState<String>,
    targetUrl: MutableState<String>, mode: MutableState<String>, proto: MutableState<String>,
    ports: MutableState<String>, purpose: MutableState<String>,
    context: Context, onResult: (String) -> Unit
) {
    // Submitting is raised and any earlier error cleared before the request is built.
    submitting.value = true
    error.value = ""
    // removePrefix leaves the text unchanged when the prefix is absent; for example, "w:7" for a
    // gateway gives gatewayId "7" and group "".
    val group = if (gateway) "" else dest.value.removePrefix("g:")
    val gatewayId = if (gateway) dest.value.removePrefix("w:") else ""
    // Outside a gateway the mode is always "direct", whatever mode holds.
    val modeValue = if (gateway) mode.value else "direct"
    val protoValue = if (captured) "tcp" else proto.value
    // Ports may be separated by commas, ideographic commas or spaces.
    val portList = ports.value.split(',', '、', ' ').map { it.trim() }.filter { it.isNotEmpty() }
    val params = DRequestParams(
        group, gatewayId, targetUrl.value,
        modeValue, protoValue, portList,
        minutes, purpose.value
    )
    // The field values are read before launch, so edits made while the coroutine runs don't alter
    // this request.
    scope.launch {
        sendRequest(context, params, submitting, onResult, error)
    }
}

private suspend fun sendRequest(
    context: Context, params: DRequestParams, submitting: MutableState<Boolean>,
    onResult: (String) -> Unit, error: MutableState<String>
) {
    // submitRequest resets the submitting flag that submitRequestForm raised.
    submitRequest(context, params, submitting, onResult, error)
}

/*
 * Thin writers wrap Compose state holders for the request handlers. Device calls go
 * through runAction, which marks a request busy, runs the call on the IO dispatcher and then posts
 * a success or error message. Finishing clears the selection before that background call starts.
 */
private fun setMessage(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setBusyId(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setSelectedReq(state: MutableState<DReq?>, req: DReq?) {
    state.value = req
}

private fun runAction(
    scope: CoroutineScope,
    busyId: MutableState<String>,
    message: MutableState<String>,
    id: String,
    what: String,
    ok: String,
    action: () -> Unit
) {
    // The busy id is set before the launch and reset to empty after the action ends, whether it
    // threw or not.
    setBusyId(busyId, id)
    setMessage(message, "")
    scope.launch {
        // runCatching turns any exception into a failed Result, so the cleanup below always runs.
        val result = withContext(Dispatchers.IO) { runCatching { action() } }
        setBusyId(busyId, "")
        val err = result.exceptionOrNull()
        // A failure shows what plus the exception message, or a fallback text when that message is
        // null.
        setMessage(message, if (err != null) "$what：${err.message ?: "うまくいきませんでした"}" else ok)
        KangouVpnService.pokeDevice()
    }
}

private fun cancelReq(ctx: Context, req: DReq) {
    DeviceApi.cancel(ctx, req.id)
}

private fun confirmFinish(
    req: DReq,
    target: MutableState<DReq?>,
    ctx: Context,
    scope: CoroutineScope,
    busyId: MutableState<String>,
    message: MutableState<String>
) {
    // The selection is cleared before the action starts, so it stays cleared whether finish
    // succeeds or fails.
    setSelectedReq(target, null)
    runAction(scope, busyId, message, req.id, "終えられませんでした", "許可を終えました。") { DeviceApi.finish(ctx, req.id) }
}
