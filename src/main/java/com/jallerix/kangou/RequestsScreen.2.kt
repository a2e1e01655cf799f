/*
 * Compose screen that shows the connected device's own connection requests, opens a form for a new
 * one and withdraws existing ones. It follows Mesh.device, and with no device it shows only a
 * notice. Remembered state is shared by the list items, the form callbacks and the confirmation
 * dialog: the clock, the form toggle, the outcome message, the id being worked on and the request
 * awaiting confirmation. An item's cancel callback goes through act, which runs revokeFor on
 * Dispatchers.IO. Its select callback instead opens the dialog, whose confirm button hands the
 * same state setters to confirmRevoke.
 */
package com.jallerix.kangou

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Muted text color for the offline and empty-list notices.
 */
private val Gray = Color(0xFF6B655C)

/**
 * The request screen. A connection is requested and withdrawn here.
 *
 * It shows the device CONNECT already holds and the device's own requests.
 * A request can be selected and its withdrawal confirmed.
 */
@Composable
fun RequestsScreen() {
    // Handed to revokeFor and confirmRevoke, and also a key of the cancel callback's remember.
    val context = LocalContext.current
    // Any new value from Mesh.device recomposes the whole screen, including the null check below.
    val device by Mesh.device.collectAsState()
    // Tied to this composition, so coroutines started by act are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Wall-clock seconds, refreshed while the screen is open.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // True while RequestForm replaces the new-request button.
    var formActive by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Id of the request whose action is running; empty means none, and only the matching
    // RequestItem is drawn as selected.
    var selectedId by remember { mutableStateOf("") }
    // Non-null exactly while the withdrawal dialog is shown for this request.
    var confirmRequest by remember { mutableStateOf<DReq?>(null) }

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

    // Runs one action for a request and reports its outcome in the message
    // line; the request stays marked while the action runs.
    fun act(id: String, failure: String, success: String, call: () -> Unit) {
        // Set before the coroutine starts so the item is marked at once, not after its first
        // suspension.
        selectedId = id
        scope.launch {
            message = try {
                // Blocking work stays off the main thread, and any Exception it throws becomes the
                // failure text: failure "取り下げられませんでした" with e.message "timeout" gives
                // "取り下げられませんでした：timeout", and a null message gives the same prefix followed by
                // "null".
                withContext(Dispatchers.IO) { call() }
                success
            } catch (e: Exception) {
                "$failure：${e.message}"
            }
            // Cleared after either outcome.
            selectedId = ""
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
                device = dev,
                onClose = { formActive = false },
                onSubmitted = { m ->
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
                    act(req.id, "取り下げられませんでした", "取り下げました。") {
                        revokeFor(context, req)
                    }
                }
            }
            // Selecting withdraws nothing; it only opens the confirmation dialog for req.
            val onSelectRequest = remember(req) {
                { confirmRequest = req }
            }
            // skew comes from dev.skewSec and now from the 20-second clock; selected is true only
            // while an action for this request runs.
            RequestItem(
                request = req,
                skew = dev.skewSec,
                now = now,
                selected = selectedId == req.id,
                onCancel = onCancelRequest,
                onSelect = onSelectRequest,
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
                        confirmRevoke(pending, { confirmRequest = it }, context,
                            scope, { selectedId = it }, { message = it })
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
